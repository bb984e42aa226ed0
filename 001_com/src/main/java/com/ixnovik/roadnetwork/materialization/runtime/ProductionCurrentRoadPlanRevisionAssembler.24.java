/*
 * Ranks detour search nodes, turns a finished detour into compacted horizontal profile stations,
 * and reads failure reason strings into located station failures or refuted turn sequences. Nodes
 * are ordered by a layered comparator: failure counts first, then water approach anchors, then a
 * weighted priority with a per-turn bias, then tie breakers. A terminal node's previous chain is
 * rebuilt into stations, merging same-direction steps up to 256 blocks and checking length, turn
 * geometry and station budgets. Parsed turn witnesses are matched against node ancestry to reject
 * transitions and to purge labels whose chains complete a refuted sequence.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;

public final class ProductionCurrentRoadPlanRevisionAssembler
        implements CurrentRoadPlanRevisionAssembler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Per-turn penalty used by detourRecoveryPriority. It is computed with subtractExact, so an
     * overflow throws during class initialization instead of wrapping.
     */
    private static final int DETOUR_RECOVERY_TURN_BIAS =
            Math.subtractExact(ProductionCurrentRoadPlanRevisionAssembler.DETOUR_RECOVERY_TURN_TARGET_COST, 16_000);
    /**
     * Unit steps indexed by DetourKey.direction(): 0 is -x, 1 is -z, 2 is +z and 3 is +x. Callers
     * check that a direction is not negative before indexing.
     */
    private static final int[][] DETOUR_DIRECTIONS = {
            {-1, 0}, {0, -1}, {0, 1}, {1, 0}
    };

    /**
     * The run is the Manhattan distance from the preceding station and must lie in 0..256, so no
     * single compacted segment can exceed 256 blocks.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Both lists are stored as immutable copies, and List.copyOf throws on a null list or element.
     * The constructor requires a prefix of at least two stations, a terminal list no shorter than
     * the prefix, and a non-blank reason.
     */
    record PrePhysicalTerminalFailure(int x, int z, List<HorizontalProfileStation> prefix,
                                      List<HorizontalProfileStation> terminalStations,
                                      String reason) {
        PrePhysicalTerminalFailure {
            prefix = List.copyOf(prefix);
            terminalStations = List.copyOf(terminalStations);
            if (prefix.size() < 2 || terminalStations.size() < prefix.size()
                    || reason == null || reason.isBlank()) {
                throw new IllegalArgumentException("INVALID_PREPHYSICAL_TERMINAL_FAILURE");
            }
        }
    }
    /**
     * Each step must have one axis at ±1 and the other at 0, and the two steps must differ. A
     * reversal such as (1,0) then (-1,0) is accepted. Record equality over all six ints is what
     * the turn matching relies on.
     */
    private record TurnFailureWitness(int x, int z, int incomingX, int incomingZ,
                                      int outgoingX, int outgoingZ) {
        TurnFailureWitness {
            boolean incomingUnit = Math.abs(incomingX) + Math.abs(incomingZ) == 1;
            boolean outgoingUnit = Math.abs(outgoingX) + Math.abs(outgoingZ) == 1;
            if (!incomingUnit || !outgoingUnit
                    || incomingX == outgoingX && incomingZ == outgoingZ) {
                throw new IllegalArgumentException("INVALID_TURN_FAILURE_WITNESS");
            }
        }
    }

    /**
     * failedRunBlocks must lie in 1..4096. The four index fields are not checked.
     */
    record WaterGradeApproachAnchor(int fromXIndex, int fromZIndex,
                                    int toXIndex, int toZIndex,
                                    int failedRunBlocks) {
        WaterGradeApproachAnchor {
            if (failedRunBlocks <= 0 || failedRunBlocks > 4096) {
                throw new IllegalArgumentException("INVALID_WATER_APPROACH_ANCHOR");
            }
        }
    }
    /**
     * The heuristic gets weight 3, and turns times the bias is added on top. Example: pathCost
     * 100, estimatedCost 130 and 2 turns give 100 + 3·30 + 2·bias = 190 + 2·bias. Any overflow
     * throws ArithmeticException.
     */
    static long detourRecoveryPriority(DetourSearchNode node) {
        return Math.addExact(detourWeightedPriority(node, 3),
                Math.multiplyExact((long) node.turns(), DETOUR_RECOVERY_TURN_BIAS));
    }
    /**
     * Passes an empty anchor map, so the anchor tier scores 1 for every node and never separates
     * them.
     */
    static Comparator<DetourSearchNode> detourRecoveryOrder(
            Map<Long, Integer> recoveryFailureCounts) {
        return detourRecoveryOrder(recoveryFailureCounts, Map.of());
    }
    /**
     * Adds a leading tier that puts nodes with fewer required pending failures first. With an
     * empty map every node scores 0, and the order falls through to the two-map comparator.
     */
    static Comparator<DetourSearchNode> detourRecoveryOrder(
            Map<Long, Integer> recoveryFailureCounts,
            Map<Long, Boolean> longerWaterApproachAnchors,
            Map<Long, Integer> pendingFailureCounts) {
        return Comparator.comparingInt((DetourSearchNode node) -> pendingFailureCounts.isEmpty()
                        ? 0
                        : requiredDetourFailureCount(pendingFailureCounts, node))
                .thenComparing(detourRecoveryOrder(
                        recoveryFailureCounts, longerWaterApproachAnchors));
    }

    /**
     * Ascending lexicographic order: fewer required failures first, then nodes whose anchor is
     * required (only when anchors exist), then lower recovery priority, fewer turns and a smaller
     * remaining heuristic. After that come more traveled blocks (reversed), fewer compacted
     * stations and fewer steps. Keys are compared by their natural order, and sequence is the last
     * tie-breaker, so the order is deterministic.
     */
    static Comparator<DetourSearchNode> detourRecoveryOrder(
            Map<Long, Integer> recoveryFailureCounts,
            Map<Long, Boolean> longerWaterApproachAnchors) {
        // Null maps fail here, when the comparator is built, not later during the first comparison
        // inside a queue.
        Objects.requireNonNull(recoveryFailureCounts, "recoveryFailureCounts");
        Objects.requireNonNull(longerWaterApproachAnchors, "longerWaterApproachAnchors");
        return Comparator.<DetourSearchNode>comparingInt(
                        node -> requiredDetourFailureCount(recoveryFailureCounts, node))
                .thenComparingInt(node -> longerWaterApproachAnchors.isEmpty()
                        ? 1
                        : requiredLongerWaterApproachAnchor(
                        longerWaterApproachAnchors, node) ? 0 : 1)
                .thenComparingLong(ProductionCurrentRoadPlanRevisionAssembler::detourRecoveryPriority)
                .thenComparingInt(DetourSearchNode::turns)
                .thenComparingLong(node -> Math.subtractExact(
                        node.estimatedCost(), node.pathCost()))
                .thenComparing(DetourSearchNode::traveledBlocks, Comparator.reverseOrder())
                .thenComparingInt(DetourSearchNode::compactedStations)
                .thenComparingInt(DetourSearchNode::steps)
                .thenComparing(DetourSearchNode::key)
                .thenComparingLong(DetourSearchNode::sequence);
    }
    // Logs the search counters only when a water approach anchor was present.
    private static void logWaterGradeAnchorSummary(String outcome, String edge,
            WaterGradeApproachAnchor antecedent,
            int existingAnchoredAdmissions, int futureAnchoredAdmissions,
            int activeQueuedLastReheap,
            int anchoredStalePops, int anchoredStalePruned,
            int anchoredExpansions, int anchoredTerminalAttempts,
            long priorityRefreshNanos, long priorityHeapNanos,
            int searchAddressQueries, int totalAddressQueries) {
        if (antecedent == null) {
            return;
        }
        // Nanosecond timings are divided by 1,000 with integer division, so sub-microsecond parts
        // are dropped.
        LOGGER.info("DTC Road longer-water-approach search anchor outcome={} edge={} failed_run={} existing_anchored_admissions={} future_anchored_admissions={} active_queued_last_reheap={} anchored_stale_pops={} anchored_stale_pruned={} anchored_expansions={} anchored_terminal_attempts={} refresh_micros={} reheap_micros={} search_queries={} total_queries={} note=ORDER_ONLY_NOT_PHYSICAL_PROOF",
                outcome, edge, antecedent.failedRunBlocks(),
                existingAnchoredAdmissions, futureAnchoredAdmissions,
                activeQueuedLastReheap,
                anchoredStalePops, anchoredStalePruned,
                anchoredExpansions, anchoredTerminalAttempts,
                priorityRefreshNanos / 1_000L, priorityHeapNanos / 1_000L,
                searchAddressQueries, totalAddressQueries);
    }


    /**
     * Returns pathCost + weight·(estimatedCost − pathCost). Weight 1 yields estimatedCost itself.
     * Example with weight 3: pathCost 50 and estimatedCost 70 give 50 + 60 = 110.
     */
    private static long detourWeightedPriority(DetourSearchNode node, int weight) {
        long heuristic = Math.subtractExact(node.estimatedCost(), node.pathCost());
        return Math.addExact(node.pathCost(), Math.multiplyExact(weight, heuristic));
    }
    /**
     * Follows previous links from the terminal, then reverses the list so the path runs from start
     * to terminal.
     */
    private static Optional<List<HorizontalProfileStation>> detourStations(
            DetourSearchNode terminal, List<Integer> xs, List<Integer> zs,
            long base, int maximumStations, StringBuilder diagnostics) {
        ArrayList<DetourKey> path = new ArrayList<>();
        for (DetourSearchNode node = terminal; node != null; node = node.previous()) {
            path.add(node.key());
        }
        Collections.reverse(path);
        // Chains with fewer than two keys or more than 8,192 keys are rejected before any stations
        // are built. They use the same reason as the station-count check.
        if (path.size() < 2 || path.size() > 8_192) {
            return rejectDetour(diagnostics, "DETOUR_STATION_BUDGET");
        }
        ArrayList<HorizontalProfileStation> stations = new ArrayList<>();
        DetourKey start = path.getFirst();
        // The start station always carries run 0.
        stations.add(new HorizontalProfileStation(
                xs.get(start.xIndex()), zs.get(start.zIndex()), 0));
        // Directions are the signum of each coordinate delta. Because the start station is never
        // merged into, the initial 0,0 value cannot join anything.
        int previousXDirection = 0;
        int previousZDirection = 0;
        for (int index = 1; index < path.size(); index++) {
            DetourKey previous = path.get(index - 1);
            DetourKey current = path.get(index);
            int x = xs.get(current.xIndex());
            int z = zs.get(current.zIndex());
            int previousX = xs.get(previous.xIndex());
            int previousZ = zs.get(previous.zIndex());
            int xDirection = Integer.compare(x, previousX);
            int zDirection = Integer.compare(z, previousZ);
            // A single step longer than 256 blocks makes the station constructor throw
            // IllegalArgumentException, and it is not caught here.
            int run = Math.addExact(Math.abs(x - previousX), Math.abs(z - previousZ));
            HorizontalProfileStation last = stations.getLast();
            // A step extends the last station only when it keeps the previous step's direction and
            // the summed run stays at or below 256. Example: last run 200 plus step 60 fails 200 ≤
            // 196, so a new station with run 60 is added.
            if (stations.size() > 1
                    && xDirection == previousXDirection
                    && zDirection == previousZDirection
                    && last.runFromPrevious() <= 256 - run) {
                stations.set(stations.size() - 1, new HorizontalProfileStation(
                        x, z, Math.addExact(last.runFromPrevious(), run)));
            } else {
                stations.add(new HorizontalProfileStation(x, z, run));
            }
            // Updated on every step so the next step is compared with this one, whether or not it
            // merged.
            previousXDirection = xDirection;
            previousZDirection = zDirection;
        }
        long length = 0L;
        for (int index = 1; index < stations.size(); index++) {
            length = Math.addExact(length,
                    stations.get(index).runFromPrevious());
        }
        // The length budget is 1.75 × base, floored. Example: base 400 allows 700 blocks, and a
        // 701-block detour is rejected.
        if (length > Math.floorDiv(Math.multiplyExact(base, 1_750L), 1_000L)) {
            return rejectDetour(diagnostics, "DETOUR_LENGTH_BUDGET");
        }
        // Checks run in a fixed order (length, turn geometry, station count), so diagnostics
        // record the first reason that fails.
        if (!vehicleTurnGeometrySafe(stations)) {
            return rejectDetour(diagnostics, "DETOUR_VEHICLE_TURN_GEOMETRY");
        }
        if (stations.size() > maximumStations) {
            return rejectDetour(diagnostics, "DETOUR_STATION_BUDGET");
        }
        return Optional.of(List.copyOf(stations));
    }

    /**
     * Formats the bounding box as "minX..maxX,minZ..maxZ". For example, stations (3,5) and (10,2)
     * give "3..10,2..5". An empty list yields the MAX and MIN sentinels.
     */
    private static String detourTerminalBounds(List<HorizontalProfileStation> prefix) {
        int minimumX = Integer.MAX_VALUE;
        int maximumX = Integer.MIN_VALUE;
        int minimumZ = Integer.MAX_VALUE;
        int maximumZ = Integer.MIN_VALUE;
        for (HorizontalProfileStation station : prefix) {
            minimumX = Math.min(minimumX, station.x());
            maximumX = Math.max(maximumX, station.x());
            minimumZ = Math.min(minimumZ, station.z());
            maximumZ = Math.max(maximumZ, station.z());
        }
        return minimumX + ".." + maximumX + "," + minimumZ + ".." + maximumZ;
    }

    /**
     * Linear scan that returns the first failure whose terminal list equals the given one by
     * record equality: same positions and runs, in the same order.
     */
    static Optional<PrePhysicalTerminalFailure> matchingPrePhysicalTerminalFailure(
            List<HorizontalProfileStation> terminalStations,
            List<PrePhysicalTerminalFailure> failures) {
        for (PrePhysicalTerminalFailure failure : failures) {
            if (terminalStations.equals(failure.terminalStations())) {
                return Optional.of(failure);
            }
        }
        return Optional.empty();
    }

    /**
     * Dispatches on the reason prefix. Example: "ENGINEERED_FORWARD_GRADE@12[x=40,z=-8,…" yields
     * x=40 and z=-8. The value after z must be followed by a comma, so "[x=40,z=-8]" yields empty.
     */
    static Optional<PrePhysicalTerminalFailure> prePhysicalTerminalFailure(
            List<HorizontalProfileStation> terminalStations, String reason) {
        if (reason.startsWith("COALESCED_MIXED_BRIDGE_UNSUPPORTED@")) {
            return coalescedMixedRightBankFailure(terminalStations, reason);
        }
        boolean engineeredForward = reason.startsWith("ENGINEERED_FORWARD_GRADE@");
        int xMarker = reason.indexOf("[x=");
        if (engineeredForward) {
            // Only a plain numeric station index may stand between the marker and "[x=".
            int numberStart = "ENGINEERED_FORWARD_GRADE@".length();
            // The first '[' must be the one opening "[x=", and at least one character must lie
            // between the prefix and the marker.
            if (xMarker <= numberStart || xMarker != reason.indexOf('[')
                    || reason.substring(numberStart, xMarker).chars()
                    .anyMatch(c -> c < '0' || c > '9')) {
                return Optional.empty();
            }
        }
        // ",z=" is searched only after the x marker, so a z earlier in the string is ignored.
        int zMarker = xMarker < 0 ? -1 : reason.indexOf(",z=", xMarker + 3);
        if (xMarker < 0 || zMarker < 0) {
            // Without coordinates, fall back to a single flat turn witness.
            return uniqueFlatTurnFailureWitness(reason)
                    .flatMap(turn -> terminalPrefixAt(
                            terminalStations, turn.x(), turn.z())
                    .map(prefix -> new PrePhysicalTerminalFailure(
                            turn.x(), turn.z(), prefix, terminalStations, reason)));
        }
        int endX = reason.indexOf(',', xMarker + 3);
        int endZ = reason.indexOf(',', zMarker + 3);
        // endX is the first comma after "x=". Each coordinate must end at a comma, or the reason
        // is not located.
        if (endX < 0 || endZ < 0) {
            return Optional.empty();
        }
        try {
            int x = Integer.parseInt(reason.substring(xMarker + 3, endX));
            int z = Integer.parseInt(reason.substring(zMarker + 3, endZ));
            // Engineered-forward failures go through terminalPrefixAtUnique, and all other reasons
            // through terminalPrefixAt.
            return (engineeredForward
                    ? terminalPrefixAtUnique(terminalStations, x, z)
                    : terminalPrefixAt(terminalStations, x, z))
                    .map(prefix -> new PrePhysicalTerminalFailure(
                            x, z, prefix, terminalStations, reason));
        } catch (NumberFormatException ignored) {
            // Non-numeric or out-of-range coordinates yield no failure instead of propagating.
            return Optional.empty();
        }
    }

    private static Optional<PrePhysicalTerminalFailure> coalescedMixedRightBankFailure(
            List<HorizontalProfileStation> terminalStations,
            String reason) {
        // Accepts only a single first pair failure at an empty common deck band
        // whose exit names a positive value and an anchor coordinate.
        int boundary = reason.indexOf(",boundary=");
        // gapRefinement is searched after boundary, so only the slice between the two markers is
        // examined.
        int gap = boundary < 0 ? -1 : reason.indexOf(",gapRefinement=", boundary);
        if (boundary < 0 || gap < 0) {
            return Optional.empty();
        }
        String refinement = reason.substring(boundary, gap);
        String marker = ",firstPairFailure=[";
        int firstStart = refinement.indexOf(marker);
        // indexOf equal to lastIndexOf means the marker occurs exactly once. Several first pair
        // failures are rejected.
        if (firstStart < 0 || firstStart != refinement.lastIndexOf(marker)) {
            return Optional.empty();
        }
        int firstEnd = refinement.indexOf(']', firstStart + marker.length());
        if (firstEnd < 0) {
            return Optional.empty();
        }
        String firstPair = refinement.substring(
                firstStart + marker.length(), firstEnd);
        String exitMarker = ",exit=";
        int exitStart = firstPair.indexOf(exitMarker);
        // Example: a first pair ending
        // "…,stage=COMMON_DECK_BAND_EMPTY,rightRampStart=…,exit=2@(15,-4)" parses to exit count 2,
        // x=15 and z=-4. Where the stage text sits relative to exit is not checked.
        if (exitStart < 0 || exitStart != firstPair.lastIndexOf(exitMarker)
                || !firstPair.contains(",stage=COMMON_DECK_BAND_EMPTY,rightRampStart=")) {
            return Optional.empty();
        }
        int anchor = firstPair.indexOf("@(", exitStart + exitMarker.length());
        int comma = anchor < 0 ? -1 : firstPair.indexOf(',', anchor + 2);
        int end = comma < 0 ? -1 : firstPair.indexOf(')', comma + 1);
        if (anchor < 0 || comma < 0 || end < 0) {
            return Optional.empty();
        }
        try {
            int exitBankCount = Integer.parseInt(firstPair.substring(
                    exitStart + exitMarker.length(), anchor));
            int x = Integer.parseInt(firstPair.substring(anchor + 2, comma));
            int z = Integer.parseInt(firstPair.substring(comma + 1, end));
            // An exit count of 0 or below rejects the failure even when the anchor coordinates
            // parse.
            return exitBankCount <= 0
                    ? Optional.empty()
                    : terminalPrefixAtUnique(terminalStations, x, z)
                    .map(prefix -> new PrePhysicalTerminalFailure(
                            x, z, prefix, terminalStations, reason));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Exactly one witness is required. Two or more yield empty, and zero cannot occur because the
     * witness text is non-empty.
     */
    private static Optional<TurnFailureWitness> uniqueFlatTurnFailureWitness(String reason) {
        return flatTurnFailureWitnesses(reason)
                .filter(turns -> turns.size() == 1)
                .map(turns -> turns.get(0));
    }

    /**
     * Example: "…,turns=(4,7):1,0>0,1;(9,7):0,1>1,0,turnsOmitted=0]" yields two witnesses. The
     * omitted count must be exactly "0", so the list is complete. One unparsable witness discards
     * them all.
     */
    private static Optional<List<TurnFailureWitness>> flatTurnFailureWitnesses(String reason) {
        if (!reason.startsWith("TURN_OR_ENGINEERED_RUN_NOT_FLAT@")) {
            return Optional.empty();
        }
        int turns = reason.indexOf(",turns=");
        int omitted = turns < 0 ? -1 : reason.indexOf(",turnsOmitted=", turns + 7);
        if (turns < 0 || omitted < 0) {
            return Optional.empty();
        }
        String witnesses = reason.substring(turns + 7, omitted);
        if (witnesses.isEmpty()) {
            return Optional.empty();
        }
        int omittedStart = omitted + ",turnsOmitted=".length();
        // The omitted count ends at the next comma, or at ']' if no comma follows. Text such as
        // "00" fails the exact "0" match.
        int omittedEnd = reason.indexOf(',', omittedStart);
        if (omittedEnd < 0) {
            omittedEnd = reason.indexOf(']', omittedStart);
        }
        if (omittedEnd < 0 || !reason.substring(omittedStart, omittedEnd).equals("0")) {
            return Optional.empty();
        }
        ArrayList<TurnFailureWitness> parsed = new ArrayList<>();
        for (String witness : witnesses.split(";")) {
            Optional<TurnFailureWitness> turn = parseTurnFailureWitness(witness);
            if (turn.isEmpty()) {
                return Optional.empty();
            }
            parsed.add(turn.get());
        }
        return Optional.of(List.copyOf(parsed));
    }

    /**
     * The index variables hold separator positions. "(4,7):1,0>0,1" parses to position (4,7),
     * incoming (1,0) and outgoing (0,1). Catching IllegalArgumentException covers both
     * NumberFormatException and the witness constructor's unit-step check.
     */
    private static Optional<TurnFailureWitness> parseTurnFailureWitness(String witness) {
        int x = witness.indexOf("(");
        int xEnd = x < 0 ? -1 : witness.indexOf(',', x + 1);
        int z = xEnd < 0 ? -1 : witness.indexOf("):", xEnd + 1);
        int incomingX = z < 0 ? -1 : witness.indexOf(',', z + 2);
        int incomingZ = incomingX < 0 ? -1 : witness.indexOf('>', incomingX + 1);
        int outgoingX = incomingZ < 0 ? -1 : witness.indexOf(',', incomingZ + 1);
        if (x < 0 || xEnd < 0 || z < 0 || incomingX < 0 || incomingZ < 0 || outgoingX < 0) {
            return Optional.empty();
        }
        try {
            return Optional.of(new TurnFailureWitness(
                    Integer.parseInt(witness.substring(x + 1, xEnd)),
                    Integer.parseInt(witness.substring(xEnd + 1, z)),
                    Integer.parseInt(witness.substring(z + 2, incomingX)),
                    Integer.parseInt(witness.substring(incomingX + 1, incomingZ)),
                    Integer.parseInt(witness.substring(incomingZ + 1, outgoingX)),
                    Integer.parseInt(witness.substring(outgoingX + 1))));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Flat-run reasons give up to four witnesses. Straight-flat reasons give one witness, read
     * after ",turnWitness=".
     */
    static Optional<List<TurnFailureWitness>> refutedTurnSequence(String reason) {
        if (reason.startsWith("TURN_OR_ENGINEERED_RUN_NOT_FLAT@")) {
            return flatTurnFailureWitnesses(reason)
                    .filter(turns -> turns.size() <= 4);
        }
        if (!reason.startsWith("ENGINEERED_RUN_NOT_STRAIGHT_FLAT@")) {
            return Optional.empty();
        }
        int key = reason.indexOf(",turnWitness=");
        if (key < 0) {
            return Optional.empty();
        }
        int start = key + ",turnWitness=".length();
        // The separators are found in order so that the start of the final number is known. That
        // number then ends at the first character that is neither a digit nor '-'.
        int close = reason.indexOf("):", start);
        int outgoingX = close < 0 ? -1 : reason.indexOf(',', close + 2);
        int closeAngle = outgoingX < 0 ? -1 : reason.indexOf('>', outgoingX + 1);
        int comma = closeAngle < 0 ? -1 : reason.indexOf(',', closeAngle + 1);
        if (comma < 0) {
            return Optional.empty();
        }
        int end = comma + 1;
        while (end < reason.length()
                && (Character.isDigit(reason.charAt(end)) || reason.charAt(end) == '-')) {
            end++;
        }
        // Example: ",turnWitness=(4,7):1,0>0,-1,next" keeps "(4,7):1,0>0,-1" and parses it.
        return parseTurnFailureWitness(reason.substring(start, end))
                .map(List::of);
    }

    /**
     * A turn is completed only when this node and its previous both carry directions and they
     * differ. The witness takes the previous key's coordinates, the previous direction as incoming
     * and this node's direction as outgoing.
     */
    private static Optional<TurnFailureWitness> detourTurnCompletedBy(
            DetourSearchNode node, List<Integer> xs, List<Integer> zs) {
        DetourSearchNode previous = node.previous();
        if (previous == null || previous.key().direction() < 0
                || node.key().direction() < 0
                || previous.key().direction() == node.key().direction()) {
            return Optional.empty();
        }
        int[] incoming = DETOUR_DIRECTIONS[previous.key().direction()];
        int[] outgoing = DETOUR_DIRECTIONS[node.key().direction()];
        return Optional.of(new TurnFailureWitness(
                xs.get(previous.key().xIndex()), zs.get(previous.key().zIndex()),
                incoming[0], incoming[1], outgoing[0], outgoing[1]));
    }

    /**
     * Tests whether leaving the candidate in transitionDirection would form a turn equal to the
     * last witness of some refuted sequence, with the candidate's ancestry holding the earlier
     * witnesses in order. A one-witness sequence matches on the new turn alone, because index −1
     * makes precedingTurnsMatch return true.
     */
    static boolean completesRefutedTurnSequence(DetourSearchNode candidate,
                                                int transitionDirection, List<List<TurnFailureWitness>> refutedSequences,
                                                List<Integer> xs, List<Integer> zs) {
        // Keeping the same direction, or having no direction, forms no turn, so nothing can be
        // refuted.
        if (candidate.key().direction() < 0
                || candidate.key().direction() == transitionDirection) {
            return false;
        }
        int[] incoming = DETOUR_DIRECTIONS[candidate.key().direction()];
        int[] outgoing = DETOUR_DIRECTIONS[transitionDirection];
        TurnFailureWitness inserted = new TurnFailureWitness(
                xs.get(candidate.key().xIndex()), zs.get(candidate.key().zIndex()),
                incoming[0], incoming[1], outgoing[0], outgoing[1]);
        for (List<TurnFailureWitness> refuted : refutedSequences) {
            if (!refuted.get(refuted.size() - 1).equals(inserted)) {
                continue;
            }
            if (precedingTurnsMatch(candidate, refuted, refuted.size() - 2, xs, zs)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks back from node, skipping straight steps to reach each completed turn. Each turn must
     * equal the witness at the current index, moving from index down to 0. Any differing turn in
     * between, or running out of chain, fails the match.
     */
    private static boolean precedingTurnsMatch(
            DetourSearchNode node, List<TurnFailureWitness> refuted, int index,
            List<Integer> xs, List<Integer> zs) {
        DetourSearchNode cursor = node;
        for (; index >= 0; index--) {
            TurnFailureWitness turn = null;
            while (cursor != null && cursor.previous() != null) {
                turn = detourTurnCompletedBy(cursor, xs, zs).orElse(null);
                cursor = cursor.previous();
                if (turn != null) {
                    break;
                }
            }
            if (turn == null || !turn.equals(refuted.get(index))) {
                return false;
            }
        }
        return true;
    }
    /**
     * Marks each node sequence on the terminal chains as refuted when its ancestry completes the
     * refuted sequence. Labels with those sequences are then removed from labelsByKey, which must
     * be mutable. Returns the number of labels removed.
     */
    private static int purgeRefutedTurnLabels(
            Map<DetourKey, List<DetourLabel>> labelsByKey,
            Map<Long, DetourSearchNode> terminalNodes,
            List<TurnFailureWitness> refuted,
            List<Integer> xs, List<Integer> zs) {
        // Results are memoized per node sequence, so each chain is walked only
        // up to the first node that was already evaluated.
        HashMap<Long, Boolean> refutedBySequence = new HashMap<>();
        ArrayList<DetourSearchNode> pending = new ArrayList<>();
        for (DetourSearchNode terminal : terminalNodes.values()) {
            pending.clear();
            DetourSearchNode cursor = terminal;
            Boolean ancestor = null;
            // Stops at the first ancestor already evaluated, and its flag seeds the nodes
            // collected below it. A null ancestor means the whole chain is new and starts
            // unrefuted.
            while (cursor != null) {
                ancestor = refutedBySequence.get(cursor.sequence());
                if (ancestor != null) {
                    break;
                }
                pending.add(cursor);
                cursor = cursor.previous();
            }
            boolean prefixRefuted = ancestor != null && ancestor;
            // Processes nodes from the root toward the terminal, so once an ancestor is refuted
            // every descendant inherits true without being rechecked.
            for (int i = pending.size() - 1; i >= 0; i--) {
                DetourSearchNode node = pending.get(i);
                // A root node has no previous node and so can never complete a turn.
                if (!prefixRefuted && node.previous() != null) {
                    TurnFailureWitness completedTurn = detourTurnCompletedBy(node, xs, zs)
                            .orElse(null);
                    prefixRefuted = completedTurn != null
                            && completedTurn.equals(refuted.get(refuted.size() - 1))
                            && precedingTurnsMatch(node.previous(), refuted,
                            refuted.size() - 2, xs, zs);
                }
                refutedBySequence.put(node.sequence(), prefixRefuted);
            }
        }

        int removed = 0;
        // Iterates over a snapshot of the entries because they are removed or replaced inside the
        // loop.
        for (Map.Entry<DetourKey, List<DetourLabel>> entry : new ArrayList<>(labelsByKey.entrySet())) {
            List<DetourLabel> labels = entry.getValue();
            ArrayList<DetourLabel> retained = new ArrayList<>(labels.size());
            for (DetourLabel label : labels) {
                // Label sequences not seen on any terminal chain default to unrefuted and are
                // kept.
                boolean contaminated = refutedBySequence
                        .getOrDefault(label.sequence(), false);
                if (!contaminated) {
                    retained.add(label);
                }
            }
            if (retained.size() == labels.size()) {
                continue;
            }
            removed += labels.size() - retained.size();
            // Keys left with no labels are removed. Other keys get an immutable copy of the kept
            // labels.
            if (retained.isEmpty()) {
                labelsByKey.remove(entry.getKey());
            } else {
                labelsByKey.put(entry.getKey(), List.copyOf(retained));
            }
        }
        return removed;
    }
}

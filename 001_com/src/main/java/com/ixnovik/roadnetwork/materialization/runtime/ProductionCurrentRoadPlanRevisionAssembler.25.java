/*
 * Maps a terminal failure, found on a route's coalesced station list before physical evaluation,
 * back onto one node of a detour search solution so the search can penalize that node, and keeps
 * the per-node bookkeeping that penalty needs. Stations are corner points carrying run lengths.
 * Solution nodes form a chain through previous(), and their compacted indices are turned into
 * block coordinates through xValues and zValues. The prefix of the failure reason picks the
 * matching strategy: the hop containing the cell, the node after a turn, an underbody witness, or
 * a water approach anchor. Failed-prefix counts and longer-approach flags are stored per node
 * sequence in maps owned by the caller, must be filled parent before child, and throw
 * IllegalStateException when an entry is missing.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleLongitudinalPreflight;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Every member shown is static and keeps no instance state; all mutable state arrives in maps
 * passed in by callers.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * One coalesced profile station in forward order.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        /**
         * The first station of a list built from solution nodes uses run 0. Code that builds
         * stations from Manhattan distances, such as terminalPrefixAt and uniqueDirectedTurnChild,
         * throws here instead of returning when a distance exceeds 256.
         */
        HorizontalProfileStation {
            if (runFromPrevious < 0
                    || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * A terminal failure found before physical evaluation, with the station prefix
     * up to the failing cell and the full terminal station list.
     */
    record PrePhysicalTerminalFailure(int x, int z, List<HorizontalProfileStation> prefix,
                                      List<HorizontalProfileStation> terminalStations, String reason) {
        PrePhysicalTerminalFailure {
            // The lists are copied before validation, so later changes to the caller's lists
            // cannot alter the record. The prefix needs at least the start station and the failing
            // cell.
            prefix = List.copyOf(prefix);
            terminalStations = List.copyOf(terminalStations);
            if (prefix.size() < 2 || terminalStations.size() < prefix.size()
                    || reason == null || reason.isBlank()) {
                throw new IllegalArgumentException("INVALID_PREPHYSICAL_TERMINAL_FAILURE");
            }
        }
    }

    /**
     * Both steps must be unit axis steps such as (1,0) or (0,-1) and must differ, which rules out
     * straight-through passage. A reversal such as (1,0) to (-1,0) still passes here;
     * bridgeExitTurnFailureWitness rejects it separately.
     */
    private record TurnFailureWitness(int x, int z, int incomingX, int incomingZ,
                                      int outgoingX, int outgoingZ) {
        TurnFailureWitness {
            boolean incomingUnit = Math.abs(incomingX) + Math.abs(incomingZ) == 1;
            boolean outgoingUnit = Math.abs(outgoingX) + Math.abs(outgoingZ) == 1;
            boolean changed = incomingX != outgoingX || incomingZ != outgoingZ;
            if (!incomingUnit || !outgoingUnit || !changed) {
                throw new IllegalArgumentException("INVALID_TURN_FAILURE_WITNESS");
            }
        }
    }

    /**
     * The from and to values are compacted indices into xValues and zValues, not block
     * coordinates. failedRunBlocks must lie in 1..4096, otherwise construction throws.
     */
    record WaterGradeApproachAnchor(int fromXIndex, int fromZIndex, int toXIndex,
                                    int toZIndex, int failedRunBlocks) {
        WaterGradeApproachAnchor {
            if (failedRunBlocks <= 0
                    || failedRunBlocks > 4096) {
                throw new IllegalArgumentException("INVALID_WATER_APPROACH_ANCHOR");
            }
        }
    }

    private static Optional<List<HorizontalProfileStation>> terminalPrefixAt(
            List<HorizontalProfileStation> stations, int x, int z) {
        return terminalPrefixAt(stations, x, z, false);
    }

    private static Optional<List<HorizontalProfileStation>> terminalPrefixAtUnique(
            List<HorizontalProfileStation> stations, int x, int z) {
        return terminalPrefixAt(stations, x, z, true);
    }

    /**
     * Checks each consecutive station pair as an axis-aligned segment, with inclusive bounds, for
     * the cell. A cell equal to a segment's start is skipped (run 0), so a corner cell is matched
     * by the segment ending there. Example: stations (0,0),(5,0),(5,3) with cell (5,2) give
     * [(0,0),(5,0),(5,2,run 2)]; cell (5,0) gives [(0,0),(5,0,run 5)]. In non-unique mode the
     * first match wins. In unique mode a second match, for example where the path crosses itself,
     * returns empty.
     */
    private static Optional<List<HorizontalProfileStation>> terminalPrefixAt(
            List<HorizontalProfileStation> stations, int x, int z, boolean unique) {
        List<HorizontalProfileStation> terminal = null;
        for (int i = 1; i < stations.size(); i++) {
            HorizontalProfileStation a = stations.get(i - 1);
            HorizontalProfileStation b = stations.get(i);
            boolean horizontal = a.z() == b.z() && z == a.z()
                    && x >= Math.min(a.x(), b.x()) && x <= Math.max(a.x(), b.x());
            boolean vertical = a.x() == b.x() && x == a.x()
                    && z >= Math.min(a.z(), b.z()) && z <= Math.max(a.z(), b.z());
            if (!horizontal && !vertical) {
                continue;
            }
            int run = Math.addExact(Math.abs(x - a.x()), Math.abs(z - a.z()));
            if (run == 0) {
                continue;
            }
            List<HorizontalProfileStation> prefix = new ArrayList<>(stations.subList(0, i));
            prefix.add(new HorizontalProfileStation(x, z, run));
            if (!unique) {
                return Optional.of(List.copyOf(prefix));
            }
            if (terminal != null) {
                return Optional.empty();
            }
            terminal = List.copyOf(prefix);
        }
        return Optional.ofNullable(terminal);
    }

    /**
     * Two failures count as duplicates when they share the cell and the full terminal station
     * list; the prefix and reason are ignored.
     */
    private static boolean containsPrePhysicalTerminalFailure(
            List<PrePhysicalTerminalFailure> failures, PrePhysicalTerminalFailure candidate) {
        return failures.stream().anyMatch(existing -> existing.x() == candidate.x()
                && existing.z() == candidate.z()
                && existing.terminalStations().equals(candidate.terminalStations()));
    }

    /**
     * Returns the first node of the solution whose incoming hop passes through
     * the given cell, excluding the hop's starting station itself.
     */
    private static Optional<DetourSearchNode> detourFailurePrefixNode(
            DetourSearchNode solution, int x, int z,
            List<Integer> xValues, List<Integer> zValues) {
        ArrayList<DetourSearchNode> nodes = new ArrayList<>();
        for (DetourSearchNode cursor = solution; cursor != null; cursor = cursor.previous()) {
            nodes.add(cursor);
        }
        // The walk from the tip collects nodes newest first, so the list is reversed to get
        // forward hop order from the root.
        Collections.reverse(nodes);
        for (int i = 1; i < nodes.size(); i++) {
            DetourSearchNode before = nodes.get(i - 1);
            DetourSearchNode after = nodes.get(i);
            int beforeX = xValues.get(before.key().xIndex());
            int beforeZ = zValues.get(before.key().zIndex());
            int afterX = xValues.get(after.key().xIndex());
            int afterZ = zValues.get(after.key().zIndex());
            boolean horizontal = beforeZ == afterZ && z == beforeZ
                    && x >= Math.min(beforeX, afterX) && x <= Math.max(beforeX, afterX);
            boolean vertical = beforeX == afterX && x == beforeX
                    && z >= Math.min(beforeZ, afterZ) && z <= Math.max(beforeZ, afterZ);
            if (!horizontal && !vertical) {
                continue;
            }
            // Long arithmetic keeps the distance from overflowing. A zero distance means the cell
            // is the hop's start, which belongs to the previous hop.
            if (Math.addExact(Math.abs((long) x - beforeX), Math.abs((long) z - beforeZ)) == 0L) {
                continue;
            }
            // The node returned is the hop's end node, which need not sit on the cell itself.
            return Optional.of(after);
        }
        return Optional.empty();
    }

    /**
     * Identifies the only solution node whose incoming hop contains the underbody
     * witness cell. The terminal station runs must add up to the witness ordinal,
     * and both the last station approach and the node's hop must match the
     * witness step direction.
     */
    static Optional<DetourSearchNode> longitudinalFailurePriorityNode(
            DetourSearchNode solution, List<HorizontalProfileStation> terminalStations,
            VehicleLongitudinalPreflight.UnderbodyWitness witness,
            List<Integer> xValues, List<Integer> zValues) {
        // If the cell is missing from the stations or lies on more than one segment, the result is
        // empty.
        List<HorizontalProfileStation> stations = terminalPrefixAtUnique(
                terminalStations, witness.badX(), witness.badZ()).orElse(null);
        if (stations == null) {
            return Optional.empty();
        }
        // Each station's recorded run must equal the real Manhattan distance from its predecessor,
        // so the sum is the distance travelled to the witness cell.
        long traversed = 0L;
        for (int index = 1; index < stations.size(); index++) {
            HorizontalProfileStation before = stations.get(index - 1);
            HorizontalProfileStation after = stations.get(index);
            long length = Math.abs((long) after.x() - before.x())
                    + Math.abs((long) after.z() - before.z());
            if (length != after.runFromPrevious()) {
                return Optional.empty();
            }
            traversed += length;
        }
        // The approach station is the one just before the witness cell. Example: approach (5,0)
        // and bad cell (5,2) require stepX 0 and stepZ 1.
        HorizontalProfileStation approach = stations.get(stations.size() - 2);
        if (traversed != witness.badOrdinal()
                || Integer.compare(witness.badX(), approach.x()) != witness.stepX()
                || Integer.compare(witness.badZ(), approach.z()) != witness.stepZ()) {
            return Optional.empty();
        }
        DetourSearchNode selected = null;
        // Walks backward from the tip over every parent-child hop. Because the loop returns empty
        // on a second matching hop, a cell crossed twice yields no node.
        for (DetourSearchNode child = solution; child != null && child.previous() != null;
             child = child.previous()) {
            DetourSearchNode parent = child.previous();
            int beforeX = xValues.get(parent.key().xIndex());
            int beforeZ = zValues.get(parent.key().zIndex());
            int afterX = xValues.get(child.key().xIndex());
            int afterZ = zValues.get(child.key().zIndex());
            boolean horizontal = beforeZ == afterZ && witness.badZ() == beforeZ
                    && witness.badX() >= Math.min(beforeX, afterX)
                    && witness.badX() <= Math.max(beforeX, afterX);
            boolean vertical = beforeX == afterX && witness.badX() == beforeX
                    && witness.badZ() >= Math.min(beforeZ, afterZ)
                    && witness.badZ() <= Math.max(beforeZ, afterZ);
            if (!horizontal && !vertical) {
                continue;
            }
            long length = Math.abs((long) witness.badX() - beforeX)
                    + Math.abs((long) witness.badZ() - beforeZ);
            if (length == 0L) {
                continue;
            }
            // Any matching hop whose ordinal (the parent's traveledBlocks plus the distance into
            // the hop) or direction disagrees with the witness ends the search with empty, even if
            // it is the first match.
            if (selected != null
                    || parent.traveledBlocks() + length != witness.badOrdinal()
                    || Integer.compare(afterX, beforeX) != witness.stepX()
                    || Integer.compare(afterZ, beforeZ) != witness.stepZ()) {
                return Optional.empty();
            }
            selected = child;
        }
        return Optional.ofNullable(selected);
    }

    /**
     * For a water grade failure caused by a too short straight approach, records
     * the hop leading into the failing cell together with its straight run length.
     */
    static Optional<WaterGradeApproachAnchor> waterGradeApproachAnchor(
            DetourSearchNode solution, PrePhysicalTerminalFailure failure,
            List<Integer> xValues, List<Integer> zValues) {
        // All three markers must appear in the reason; any other failure yields no anchor.
        if (!failure.reason().startsWith("FORWARD_GRADE_OR_CUT_FILL@")
                || !failure.reason().contains(",kind=WATER,previousKind=SURFACE,")
                || !failure.reason().contains("GRADED_LEFT_STRAIGHT_APPROACH_TOO_SHORT[")) {
            return Optional.empty();
        }
        // The anchor records the hop from the prefix node's parent to the prefix node, in
        // compacted indices, together with that node's straight run. A run of 0 or over 4096 makes
        // the anchor constructor throw from inside map.
        return detourFailurePrefixNode(solution, failure.x(), failure.z(), xValues, zValues)
                .filter(start -> start.previous() != null)
                .map(start -> new WaterGradeApproachAnchor(
                        start.previous().key().xIndex(), start.previous().key().zIndex(),
                        start.key().xIndex(), start.key().zIndex(),
                        start.engineeringStraightRunBlocks()));
    }

    /**
     * Matches one transition against the anchor by both compacted end indices
     * and requires a strictly longer run than the failed one.
     */
    static boolean longerWaterApproachMatches(
            WaterGradeApproachAnchor anchor, DetourKey before, DetourKey after,
            int transitionRunBlocks) {
        // A null anchor never matches, so without an anchor every flag comes out false. The run
        // has to be strictly longer; an equal run does not match.
        return anchor != null
                && before.xIndex() == anchor.fromXIndex()
                && before.zIndex() == anchor.fromZIndex()
                && after.xIndex() == anchor.toXIndex()
                && after.zIndex() == anchor.toZIndex()
                && transitionRunBlocks > anchor.failedRunBlocks();
    }

    /**
     * Recomputes ancestry-scoped inheritance over the complete node
     * store. The cleared map contains a boolean for every allocated
     * sequence, so later lookups identify corruption instead of
     * silently treating a missing parent as false.
     */
    static int refreshLongerWaterApproachAnchors(
            Map<Long, DetourSearchNode> nodes, long nodeCount,
            WaterGradeApproachAnchor anchor, Map<Long, Boolean> longerBySequence) {
        // Sequences are visited in ascending order, so every parent's sequence must be lower than
        // its children's; otherwise the inherited lookup throws. Each sequence in 0..nodeCount-1
        // must be present in nodes. The root is always false, and a true flag is inherited by
        // every descendant. The return value is the number of true nodes.
        longerBySequence.clear();
        int accepted = 0;
        for (long sequence = 0L; sequence < nodeCount; sequence++) {
            DetourSearchNode node = Objects.requireNonNull(
                    nodes.get(sequence), "water approach node");
            boolean longer = false;
            if (node.previous() != null) {
                boolean inherited = requiredLongerWaterApproachAnchor(
                        longerBySequence, node.previous());
                boolean existing = longerWaterApproachMatches(anchor,
                        node.previous().key(), node.key(), node.engineeringStraightRunBlocks());
                longer = inherited || existing;
            }
            longerBySequence.put(sequence, longer);
            if (longer) {
                accepted++;
            }
        }
        return accepted;
    }

    /**
     * A missing entry means a node was looked up before its flag was
     * recorded, which is an internal ordering fault.
     */
    private static boolean requiredLongerWaterApproachAnchor(
            Map<Long, Boolean> longerBySequence, DetourSearchNode node) {
        // Boxed Boolean lets a missing entry be told apart from a recorded false.
        Boolean value = longerBySequence.get(node.sequence());
        if (value == null) {
            throw new IllegalStateException(
                    "MISSING_LONGER_WATER_APPROACH_ANCHOR:" + node.sequence());
        }
        return value;
    }

    /**
     * Derives a descendant flag from the parent's recorded flag or a
     * strictly longer match of the new transition.
     */
    static boolean longerWaterApproachForChild(
            Map<Long, Boolean> longerBySequence, DetourSearchNode before,
            WaterGradeApproachAnchor anchor, DetourKey after, int runBlocks) {
        // Used for one new child without a full refresh; the parent's flag must already be
        // recorded, or the lookup throws.
        return requiredLongerWaterApproachAnchor(longerBySequence, before)
                || longerWaterApproachMatches(anchor, before.key(), after, runBlocks);
    }

    /**
     * Selects the solution node to penalize for a terminal failure. Turn
     * failures select the node after the turning cell when the solution
     * reproduces the same incoming and outgoing directions; otherwise the
     * node whose hop contains the failing cell is used.
     */
    static Optional<DetourSearchNode> detourFailurePriorityNode(
            DetourSearchNode solution, PrePhysicalTerminalFailure failure,
            List<Integer> xValues, List<Integer> zValues) {
        // Mixed bridge failures always use the node of the hop containing the cell.
        if (failure.reason().startsWith("COALESCED_MIXED_BRIDGE_UNSUPPORTED@")) {
            return detourFailurePrefixNode(solution, failure.x(), failure.z(), xValues, zValues);
        }
        // If the bridge exit reason cannot be parsed into a perpendicular turn, or the turn is not
        // reproduced uniquely, no node is selected.
        if (failure.reason().startsWith("BRIDGE_EXIT_TURN_CLEARANCE[")) {
            return bridgeExitTurnFailureWitness(failure)
                    .flatMap(turn -> uniqueDirectedTurnChild(solution, failure.terminalStations(), turn,
                            xValues, zValues));
        }
        // This water grade case always returns empty, so no node is selected for it.
        if (failure.reason().startsWith("FORWARD_GRADE_OR_CUT_FILL@")
                && failure.reason().contains(",kind=WATER,previousKind=SURFACE,")
                && failure.reason().contains("GRADED_RIGHT_GRADE_UNREACHABLE[")) {
            return Optional.empty();
        }
        Optional<DetourSearchNode> prefixNode = detourFailurePrefixNode(
                solution, failure.x(), failure.z(), xValues, zValues);
        Optional<TurnFailureWitness> turnWitness = uniqueFlatTurnFailureWitness(failure.reason());
        boolean ravine = failure.reason().startsWith("ENGINEERED_RUN_NOT_FLAT@")
                && failure.reason().contains("kind=RAVINE");
        // The prefix node is the default. Only ravine not-flat failures, or reasons that yield a
        // turn witness, go on to the turn matching below.
        if (prefixNode.isEmpty() || (!ravine && turnWitness.isEmpty())) {
            return prefixNode;
        }
        List<HorizontalProfileStation> stations = failure.terminalStations();
        // Searches interior stations for the failing cell. Every branch inside returns, so the
        // first interior match decides the outcome.
        for (int i = 1; i + 1 < stations.size(); i++) {
            HorizontalProfileStation center = stations.get(i);
            if (center.x() != failure.x() || center.z() != failure.z()) {
                continue;
            }
            HorizontalProfileStation before = stations.get(i - 1);
            HorizontalProfileStation after = stations.get(i + 1);
            int incomingX = Integer.compare(center.x(), before.x());
            int incomingZ = Integer.compare(center.z(), before.z());
            int outgoingX = Integer.compare(after.x(), center.x());
            int outgoingZ = Integer.compare(after.z(), center.z());
            // Same direction on both sides means no turn. Example: (0,0),(5,0),(9,0) gives
            // incoming (1,0) and outgoing (1,0). Witness cases then give empty; ravine cases fall
            // back to the prefix node.
            if (incomingX == outgoingX && incomingZ == outgoingZ) {
                return turnWitness.isPresent() ? Optional.empty() : prefixNode;
            }
            if (turnWitness.isPresent()) {
                TurnFailureWitness turn = turnWitness.orElseThrow();
                // The witness must name this cell and both directions exactly.
                if (turn.x() != center.x() || turn.z() != center.z()
                        || turn.incomingX() != incomingX || turn.incomingZ() != incomingZ
                        || turn.outgoingX() != outgoingX || turn.outgoingZ() != outgoingZ) {
                    return Optional.empty();
                }
            }
            DetourSearchNode prefix = prefixNode.orElseThrow();
            // The prefix hop must end on the turning cell. If it passes through the cell mid-run,
            // the solution does not turn there.
            if (xValues.get(prefix.key().xIndex()) != center.x()
                    || zValues.get(prefix.key().zIndex()) != center.z()) {
                return turnWitness.isPresent() ? Optional.empty() : prefixNode;
            }
            // In a single chain, at most one node has prefix as its parent; it is returned only if
            // it leaves the cell in the outgoing direction.
            for (DetourSearchNode child = solution; child != null; child = child.previous()) {
                if (child.previous() == prefix
                        && Integer.compare(xValues.get(child.key().xIndex()), center.x()) == outgoingX
                        && Integer.compare(zValues.get(child.key().zIndex()), center.z()) == outgoingZ) {
                    return Optional.of(child);
                }
            }
            return turnWitness.isPresent() ? Optional.empty() : prefixNode;
        }
        // Reached when the failing cell is not an interior station.
        return turnWitness.isPresent() ? Optional.empty() : prefixNode;
    }

    /**
     * Parses the turn directions from a bridge exit turn clearance reason of the
     * form {@code BRIDGE_EXIT_TURN_CLEARANCE[x=..,z=..,...,turn=ix:iz>ox:oz]}.
     * Only right-angle turns are accepted.
     */
    private static Optional<TurnFailureWitness> bridgeExitTurnFailureWitness(
            PrePhysicalTerminalFailure failure) {
        String reason = failure.reason();
        int turnIndex = reason.indexOf(",turn=");
        // The reason must embed the failure's own coordinates, contain ",turn=" exactly once, and
        // end with "]". For example "...,turn=1:0>0:-1]" gives incoming (1,0) and outgoing (0,-1).
        if (!reason.startsWith("BRIDGE_EXIT_TURN_CLEARANCE[x=" + failure.x() + ",z=" + failure.z() + ",")
                || turnIndex < 0 || turnIndex != reason.lastIndexOf(",turn=") || !reason.endsWith("]")) {
            return Optional.empty();
        }
        // A limit of -1 keeps trailing empty parts, so "1:0>" splits into two parts, and the empty
        // one later fails to parse.
        String[] directions = reason.substring(turnIndex + ",turn=".length(), reason.length() - 1)
                .split(">", -1);
        if (directions.length != 2) {
            return Optional.empty();
        }
        String[] incoming = directions[0].split(":", -1);
        String[] outgoing = directions[1].split(":", -1);
        if (incoming.length != 2 || outgoing.length != 2) {
            return Optional.empty();
        }
        // NumberFormatException is a subclass of IllegalArgumentException, so both bad numbers and
        // a rejected witness end up as empty.
        try {
            TurnFailureWitness turn = new TurnFailureWitness(failure.x(), failure.z(),
                    Integer.parseInt(incoming[0]), Integer.parseInt(incoming[1]),
                    Integer.parseInt(outgoing[0]), Integer.parseInt(outgoing[1]));
            // A zero dot product means the two steps are perpendicular: (1,0) and (0,-1) are
            // accepted, while the reversal (1,0) and (-1,0) gives -1 and is rejected.
            return turn.incomingX() * turn.outgoingX() + turn.incomingZ() * turn.outgoingZ() == 0
                    ? Optional.of(turn) : Optional.empty();
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Returns the solution node right after the turning cell when both the
     * terminal stations and the solution pass that cell exactly once with the
     * witness's incoming and outgoing directions.
     */
    private static Optional<DetourSearchNode> uniqueDirectedTurnChild(
            DetourSearchNode solution, List<HorizontalProfileStation> terminalStations,
            TurnFailureWitness turn, List<Integer> xValues, List<Integer> zValues) {
        if (terminalPrefixAtUnique(terminalStations, turn.x(), turn.z()).isEmpty()) {
            return Optional.empty();
        }
        // In addition to the segment check, exactly one station may sit on the turning cell.
        int turnIndex = -1;
        for (int i = 0; i < terminalStations.size(); i++) {
            HorizontalProfileStation station = terminalStations.get(i);
            if (station.x() == turn.x() && station.z() == turn.z()) {
                if (turnIndex >= 0) {
                    return Optional.empty();
                }
                turnIndex = i;
            }
        }
        // The turning station needs a neighbour on each side.
        if (turnIndex < 1 || turnIndex + 1 >= terminalStations.size()) {
            return Optional.empty();
        }
        HorizontalProfileStation before = terminalStations.get(turnIndex - 1);
        HorizontalProfileStation after = terminalStations.get(turnIndex + 1);
        if (Integer.compare(turn.x(), before.x()) != turn.incomingX()
                || Integer.compare(turn.z(), before.z()) != turn.incomingZ()
                || Integer.compare(after.x(), turn.x()) != turn.outgoingX()
                || Integer.compare(after.z(), turn.z()) != turn.outgoingZ()) {
            return Optional.empty();
        }
        // Rebuilds the solution as a station list with the same indices as nodes. The first run is
        // 0, and a hop longer than 256 throws from the station constructor.
        ArrayList<DetourSearchNode> nodes = new ArrayList<>();
        for (DetourSearchNode cursor = solution; cursor != null; cursor = cursor.previous()) {
            nodes.add(cursor);
        }
        Collections.reverse(nodes);
        ArrayList<HorizontalProfileStation> solutionStations = new ArrayList<>(nodes.size());
        int visits = 0;
        for (DetourSearchNode node : nodes) {
            int x = xValues.get(node.key().xIndex());
            int z = zValues.get(node.key().zIndex());
            if (x == turn.x() && z == turn.z()) {
                visits++;
            }
            HorizontalProfileStation last = solutionStations.isEmpty() ? null : solutionStations.getLast();
            int run = last == null ? 0
                    : Math.addExact(Math.abs(x - last.x()), Math.abs(z - last.z()));
            solutionStations.add(new HorizontalProfileStation(x, z, run));
        }
        // The solution must pass through the cell as a node exactly once, and the cell must lie on
        // a single hop.
        if (visits != 1 || terminalPrefixAtUnique(solutionStations, turn.x(), turn.z()).isEmpty()) {
            return Optional.empty();
        }
        // The first interior station on the cell decides. If the cell is the solution's last node,
        // the loop never reaches it and the result is empty.
        for (int i = 1; i + 1 < solutionStations.size(); i++) {
            HorizontalProfileStation center = solutionStations.get(i);
            if (center.x() != turn.x() || center.z() != turn.z()) {
                continue;
            }
            HorizontalProfileStation previous = solutionStations.get(i - 1);
            HorizontalProfileStation next = solutionStations.get(i + 1);
            if (Integer.compare(center.x(), previous.x()) == turn.incomingX()
                    && Integer.compare(center.z(), previous.z()) == turn.incomingZ()
                    && Integer.compare(next.x(), center.x()) == turn.outgoingX()
                    && Integer.compare(next.z(), center.z()) == turn.outgoingZ()) {
                // Shared indices make nodes.get(i + 1) the node right after the turn.
                return Optional.of(nodes.get(i + 1));
            }
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Counts the failed sequences on the node's ancestry, caching the count
     * for every node walked.
     */
    static int detourFailedPrefixCount(
            DetourSearchNode node, Set<Long> failedSequences,
            Map<Long, Integer> prefixFailureCounts) {
        // Cached counts are returned as they were stored, so they reflect failedSequences at the
        // time of caching.
        Integer cached = prefixFailureCounts.get(node.sequence());
        if (cached != null) {
            return cached;
        }
        ArrayDeque<DetourSearchNode> uncounted = new ArrayDeque<>();
        DetourSearchNode cursor = node;
        // The stack collects uncached nodes up to the first cached ancestor or past the root;
        // popping then handles them root-most first.
        while (cursor != null && !prefixFailureCounts.containsKey(cursor.sequence())) {
            uncounted.push(cursor);
            cursor = cursor.previous();
        }
        // A cached ancestor's count already includes that ancestor. Example: root A (not failed),
        // B failed, C gives A=0, B=1, C=1.
        int count = cursor == null ? 0 : requiredDetourFailureCount(
                prefixFailureCounts, cursor);
        while (!uncounted.isEmpty()) {
            DetourSearchNode current = uncounted.pop();
            if (failedSequences.contains(current.sequence())) {
                // addExact turns an overflowing count into an ArithmeticException instead of a
                // wrapped value.
                count = Math.addExact(count, 1);
            }
            prefixFailureCounts.put(current.sequence(), count);
        }
        return count;
    }

    static int requiredDetourFailureCount(
            Map<Long, Integer> prefixFailureCounts, DetourSearchNode node) {
        // Throws instead of defaulting, because callers rely on an ancestor's count having been
        // stored first.
        Integer count = prefixFailureCounts.get(node.sequence());
        if (count == null) {
            throw new IllegalStateException(
                    "MISSING_DETOUR_FAILED_PREFIX_COUNT:" + node.sequence());
        }
        return count;
    }

    private static void refreshDetourLabelFailureCounts(
            Map<DetourKey, List<DetourLabel>> labelsByKey,
            Map<Long, DetourSearchNode> nodesBySequence,
            Set<Long> failedSequences, Map<Long, Integer> prefixFailureCounts) {
        // Every label is rebuilt with a fresh failedPrefixCount; all its other fields are copied
        // unchanged. Each label's sequence must resolve to a node, otherwise the method throws.
        for (Map.Entry<DetourKey, List<DetourLabel>> entry : labelsByKey.entrySet()) {
            ArrayList<DetourLabel> refreshed = new ArrayList<>(entry.getValue().size());
            for (DetourLabel label : entry.getValue()) {
                DetourSearchNode node = nodesBySequence.get(label.sequence());
                if (node == null) {
                    throw new IllegalStateException(
                            "MISSING_DETOUR_LABEL_NODE:" + label.sequence());
                }
                refreshed.add(new DetourLabel(
                        label.traveledBlocks(), label.pathCost(), label.compactedStations(),
                        label.steps(), label.turns(), label.engineeringStraightRunBlocks(),
                        detourFailedPrefixCount(
                                node, failedSequences, prefixFailureCounts),
                        label.sequence()));
            }
            // Labels are ranked by fewest failed ancestors first, then by shorter distance, lower
            // cost, fewer compacted stations, fewer steps, and fewer turns. Sequence is the last
            // tie-breaker, so the order is deterministic.
            refreshed.sort(Comparator.comparingInt(DetourLabel::failedPrefixCount)
                    .thenComparingLong(DetourLabel::traveledBlocks)
                    .thenComparingLong(DetourLabel::pathCost)
                    .thenComparingInt(DetourLabel::compactedStations)
                    .thenComparingInt(DetourLabel::steps)
                    .thenComparingInt(DetourLabel::turns)
                    .thenComparingLong(DetourLabel::sequence));
            // The value is replaced through the entry, so the map's entries must support setValue;
            // the new list is unmodifiable.
            entry.setValue(List.copyOf(refreshed));
        }
    }

}

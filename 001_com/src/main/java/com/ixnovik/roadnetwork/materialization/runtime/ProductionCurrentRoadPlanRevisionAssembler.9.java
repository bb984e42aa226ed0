/*
 * Checks and repairs a planned road's horizontal profile around engineered crossings. The station
 * list runs parallel to the per-station ordinal and kind arrays. bridgeExitTurnClearanceFailure
 * scans straight bridge runs and reports a right-angle turn that comes too soon after the bridge
 * exit. refineBridgeExitTurnFoot turns such a failure into a retry point, set half the road width
 * plus one block back from the turn, by inserting or reusing a station in the terminal list. The
 * two diagnostic helpers describe the retry target and how the profile changed afterwards, while
 * crossingRuns groups engineered stations into bridge and tunnel runs with their evidence.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.planning.BridgeEvidence;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeringCrossingRun;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class ProductionCurrentRoadPlanRevisionAssembler
        implements CurrentRoadPlanRevisionAssembler {

    /**
     * Pairs the station list to retry with the retry point and turn that produced it;
     * refineBridgeExitTurnFoot always fills stations through List.copyOf, so it cannot be
     * modified.
     */
    private record BridgeExitFootRefinement(List<HorizontalProfileStation> stations, BridgeExitFootRetry retry) {}

    /**
     * x,z is the foot point reached by stepping back from the turn's pivot against its incoming
     * direction.
     */
    private record BridgeExitFootRetry(int x, int z, TurnFailureWitness turn) {}

    /**
     * y holds the station's ordinal value, as filled by bridgeExitProfileSnapshot, so comparing y
     * values detects ordinal changes rather than heights.
     */
    private record BridgeExitProfilePoint(int x, int z, int y, ProfileStationKind kind) {}

    // runFromPrevious 为与上一站之间的步长，允许范围 0..256
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        /**
         * Every instance is checked here, so splitting a run into two positive parts that sum to
         * the original always yields valid stations.
         */
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    record PrePhysicalTerminalFailure(int x, int z, List<HorizontalProfileStation> prefix,
            List<HorizontalProfileStation> terminalStations, String reason) {
        /**
         * The lists are copied before the size checks, so those checks and the record both use the
         * copies and later changes to the caller's lists cannot affect them.
         */
        PrePhysicalTerminalFailure {
            prefix = List.copyOf(prefix);
            terminalStations = List.copyOf(terminalStations);
            if (prefix.size() < 2 || terminalStations.size() < prefix.size()
                    || reason == null || reason.isBlank()) {
                throw new IllegalArgumentException("INVALID_PREPHYSICAL_TERMINAL_FAILURE");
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
         * Every kind except SURFACE counts as engineered, and only an engineered station starts a
         * run in crossingRuns.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    // 转折 witness：x,z 为 pivot；incoming/outgoing 为 pivot 前后的单位方向，且两者必须不同
    private record TurnFailureWitness(int x, int z, int incomingX, int incomingZ, int outgoingX, int outgoingZ) {
        TurnFailureWitness {
            // A unit step has Manhattan length exactly 1, so only axis-aligned steps such as (1,0)
            // or (0,-1) pass, and diagonals or zero vectors are rejected.
            boolean incomingUnit = Math.abs(incomingX) + Math.abs(incomingZ) == 1;
            boolean outgoingUnit = Math.abs(outgoingX) + Math.abs(outgoingZ) == 1;
            if (!incomingUnit || !outgoingUnit || (incomingX == outgoingX && incomingZ == outgoingZ)) {
                throw new IllegalArgumentException("INVALID_TURN_FAILURE_WITNESS");
            }
        }
    }

    // 检查桥出口后的直道在转弯前是否足够长；stations、ordinals、kinds 必须逐站对应
    static Optional<String> bridgeExitTurnClearanceFailure(List<HorizontalProfileStation> stations,
            int[] ordinals, ProfileStationKind[] kinds, RoadClass roadClass) {
        if (stations.size() != ordinals.length || stations.size() != kinds.length) {
            throw new IllegalArgumentException("BRIDGE_EXIT_TURN_INPUT_MISMATCH");
        }
        RouteSurfaceGeometryPolicy policy = RouteSurfaceGeometryPolicy.v4ThreeSevenThree();
        // Road classes without vehicle footpaths are never checked, so nothing is reported for
        // them.
        if (!policy.hasVehicleFootpaths(roadClass)) {
            return Optional.empty();
        }
        // 出口直道长度不超过 halfWidth 就发生直角转弯时视为间隙不足（需要 halfWidth+1）
        int halfWidth = policy.totalWidthBlocks(roadClass) / 2;
        // Only interior indices start a run, so the station before a run (bridgeStart-1) and the
        // exit station (bridgeEnd+1) are always inside the list.
        for (int index = 1; index + 1 < kinds.length; index++) {
            if (!bridgeCompatible(kinds[index])) continue;
            int bridgeStart = index;
            int bridgeEnd = index;
            // Growth stops one short of the last station so exitIndex stays valid, and continues
            // only while straightStationRun accepts the span widened to include the next station.
            while (bridgeEnd + 1 < kinds.length - 1
                    && bridgeCompatible(kinds[bridgeEnd + 1])
                    && straightStationRun(stations, bridgeStart - 1, bridgeEnd + 2)) {
                bridgeEnd++;
            }
            // 只有包含 WATER 或 RAVINE 站点的连续段才算桥
            boolean engineeredRun = false;
            for (int runIndex = bridgeStart; runIndex <= bridgeEnd; runIndex++) {
                engineeredRun |= kinds[runIndex] == ProfileStationKind.WATER
                        || kinds[runIndex] == ProfileStationKind.RAVINE;
            }
            int exitIndex = bridgeEnd + 1;
            // Runs that contain no water or ravine station, or are not straight through to the
            // exit, are skipped whole by moving index to the run's end.
            if (!engineeredRun || !straightStationRun(stations, bridgeStart - 1, exitIndex)) {
                index = bridgeEnd;
                continue;
            }
            HorizontalProfileStation exitStation = stations.get(exitIndex);
            // Integer.compare yields -1, 0 or 1 per axis, turning the last bridge step into a
            // direction such as (1,0) whatever its length.
            int bridgeDx = Integer.compare(exitStation.x(), stations.get(exitIndex - 1).x());
            int bridgeDz = Integer.compare(exitStation.z(), stations.get(exitIndex - 1).z());
            long straightBlocks = 0L;
            // 沿出口后的 SURFACE 段累计与桥同向的直道长度，直到第一次转向
            for (int runIndex = exitIndex; runIndex + 1 < stations.size(); runIndex++) {
                // The scan stops as soon as either end of a step is not SURFACE, so an exit
                // straight into another engineered station produces no failure.
                if (kinds[runIndex] != ProfileStationKind.SURFACE
                        || kinds[runIndex + 1] != ProfileStationKind.SURFACE) {
                    break;
                }
                HorizontalProfileStation current = stations.get(runIndex);
                HorizontalProfileStation next = stations.get(runIndex + 1);
                int nextDx = Integer.compare(next.x(), current.x());
                int nextDz = Integer.compare(next.z(), current.z());
                if (nextDx == bridgeDx && nextDz == bridgeDz) {
                    // addExact throws on overflow; once the straight length passes halfWidth the
                    // clearance is met and this bridge needs no further scanning.
                    straightBlocks = Math.addExact(straightBlocks, next.runFromPrevious());
                    if (straightBlocks > halfWidth) {
                        break;
                    }
                    continue;
                }
                // Only a right-angle turn inside the exit station's ordinal counts; a reversal or
                // a diagonal sign pair gives a nonzero dot product and ends the scan. Example:
                // bridge (1,0), exit, 2 blocks east, then a step (0,1): dot product 0 and 2 ≤ 3,
                // so a failure is returned.
                if (bridgeDx * nextDx + bridgeDz * nextDz != 0
                        || straightBlocks > halfWidth
                        || ordinals[runIndex] != ordinals[exitIndex]
                        || ordinals[runIndex + 1] != ordinals[exitIndex]) {
                    break;
                }
                // Only the first failing turn is reported; x,z is the station where the turn
                // starts, and bridgeOrdinals gives station indices, not ordinal values.
                return Optional.of("BRIDGE_EXIT_TURN_CLEARANCE[x=" + current.x()
                        + ",z=" + current.z()
                        + ",bridgeEnd=" + exitStation.x() + "," + exitStation.z()
                        + ",bridgeOrdinals=" + (bridgeStart - 1) + ".." + bridgeEnd
                        + ",straightBlocks=" + straightBlocks
                        + ",requiredBlocks=" + Math.addExact(halfWidth, 1)
                        + ",turn=" + bridgeDx + ":" + bridgeDz
                        + ">" + nextDx + ":" + nextDz + "]");
            }
            // Moves past the whole run; the loop's increment then resumes after it.
            index = bridgeEnd;
        }
        return Optional.empty();
    }

    // 在转弯 pivot 之前、沿 incoming 方向后退 halfWidth+1 处插入一个站点（已存在则直接复用）
    private static Optional<BridgeExitFootRefinement> refineBridgeExitTurnFoot(
            List<HorizontalProfileStation> stations,
            List<HorizontalProfileStation> terminal,
            String reason,
            RoadClass roadClass) {
        PrePhysicalTerminalFailure failure = prePhysicalTerminalFailure(stations, reason).orElse(null);
        TurnFailureWitness witness = failure == null
                ? null
                : bridgeExitTurnFailureWitness(failure).orElse(null);
        // Refinement needs a turn witness derived from reason, a pivot found by
        // terminalPrefixAtUnique in both lists, and a terminal that starts with the same station
        // and ends at the same coordinate as stations.
        if (witness == null || terminal.size() < 2
                || terminalPrefixAtUnique(stations, witness.x(), witness.z()).isEmpty()
                || terminalPrefixAtUnique(terminal, witness.x(), witness.z()).isEmpty()
                || !terminal.getFirst().equals(stations.getFirst())
                || terminal.getLast().x() != stations.getLast().x()
                || terminal.getLast().z() != stations.getLast().z()) {
            return Optional.empty();
        }
        // footOffset equals the requiredBlocks of the clearance check. Example: pivot (10,5),
        // incoming (1,0), total width 7 gives footOffset 4 and target (6,5).
        int footOffset = Math.addExact(RouteSurfaceGeometryPolicy.v4ThreeSevenThree()
                .totalWidthBlocks(roadClass) / 2, 1);
        // Long arithmetic stops an extreme pivot from wrapping, and targets outside the int range
        // return empty.
        long targetXLong = witness.x() - (long) witness.incomingX() * footOffset;
        long targetZLong = witness.z() - (long) witness.incomingZ() * footOffset;
        if (targetXLong < Integer.MIN_VALUE || targetXLong > Integer.MAX_VALUE
                || targetZLong < Integer.MIN_VALUE || targetZLong > Integer.MAX_VALUE) {
            return Optional.empty();
        }
        int targetX = (int) targetXLong;
        int targetZ = (int) targetZLong;
        // A target already present in stations yields no refinement, and the target must also be
        // found in terminal by terminalPrefixAtUnique.
        if (stations.stream().anyMatch(station -> station.x() == targetX && station.z() == targetZ)
                || terminalPrefixAtUnique(terminal, targetX, targetZ).isEmpty()) {
            return Optional.empty();
        }
        // pivot 只在 terminal 的内部站点中查找
        int pivotIndex = -1;
        // The first interior match wins; the endpoints are excluded so the stations on both sides
        // of the pivot exist.
        for (int k = 1; k + 1 < terminal.size(); k++) {
            if (terminal.get(k).x() == witness.x() && terminal.get(k).z() == witness.z()) {
                pivotIndex = k;
                break;
            }
        }
        if (pivotIndex < 0) {
            return Optional.empty();
        }
        // Despite its name, this is the station after the pivot, and its direction from the pivot
        // must equal the witness's outgoing direction.
        HorizontalProfileStation pivot = terminal.get(pivotIndex + 1);
        if (Integer.compare(pivot.x(), witness.x()) != witness.outgoingX()
                || Integer.compare(pivot.z(), witness.z()) != witness.outgoingZ()) {
            return Optional.empty();
        }
        // Walks the legs backwards from the pivot; every leg must run in the incoming direction,
        // so the target is accepted only on the straight approach to the turn.
        for (int k = pivotIndex; k > 0; k--) {
            HorizontalProfileStation before = terminal.get(k - 1);
            HorizontalProfileStation after = terminal.get(k);
            int unitX = Integer.compare(after.x(), before.x());
            int unitZ = Integer.compare(after.z(), before.z());
            if (unitX != witness.incomingX() || unitZ != witness.incomingZ()) {
                return Optional.empty();
            }
            // If a station already sits on the target, terminal is returned unchanged together
            // with the retry.
            if (after.x() == targetX && after.z() == targetZ) {
                return Optional.of(new BridgeExitFootRefinement(
                        List.copyOf(terminal), new BridgeExitFootRetry(targetX, targetZ, witness)));
            }
            long backRun = Math.abs((long) targetX - before.x())
                    + Math.abs((long) targetZ - before.z());
            long frontRun = Math.abs((long) after.x() - targetX)
                    + Math.abs((long) after.z() - targetZ);
            // 目标点严格位于 before 与 after 之间时把这一段拆成两段
            if (backRun > 0 && frontRun > 0 && backRun + frontRun == after.runFromPrevious()) {
                // Lists of 8192 or more stations are never grown.
                if (terminal.size() >= 8192) {
                    return Optional.empty();
                }
                // Example: before (2,5), after (10,5) with run 8, target (6,5): 4 + 4 = 8, so the
                // leg becomes (6,5) run 4 then (10,5) run 4. A leg whose runFromPrevious differs
                // from its Manhattan length is never split, and the walk moves on.
                ArrayList<HorizontalProfileStation> spliced = new ArrayList<>(terminal.size() + 1);
                // The first k stations, including before, are kept; after is re-added with the
                // shorter run, followed by everything from k+1 onwards unchanged.
                spliced.addAll(terminal.subList(0, k));
                spliced.add(new HorizontalProfileStation(targetX, targetZ, Math.toIntExact(backRun)));
                spliced.add(new HorizontalProfileStation(after.x(), after.z(), Math.toIntExact(frontRun)));
                spliced.addAll(terminal.subList(k + 1, terminal.size()));
                return Optional.of(new BridgeExitFootRefinement(
                        List.copyOf(spliced), new BridgeExitFootRetry(targetX, targetZ, witness)));
            }
        }
        return Optional.empty();
    }

    private static List<BridgeExitProfilePoint> bridgeExitProfileSnapshot(
            List<HorizontalProfileStation> stations, int[] ordinals, ProfileStationKind[] kinds) {
        // One point per station; ordinals and kinds must be at least stations.size() long, and
        // List.copyOf makes the snapshot unmodifiable.
        ArrayList<BridgeExitProfilePoint> points = new ArrayList<>(stations.size());
        for (int i = 0; i < stations.size(); i++) {
            HorizontalProfileStation station = stations.get(i);
            points.add(new BridgeExitProfilePoint(station.x(), station.z(), ordinals[i], kinds[i]));
        }
        return List.copyOf(points);
    }

    // 按坐标比较新旧 profile；变化分为 retry 与 pivot 周围 halfWidth 盒内（本地）和盒外（远端）
    private static String bridgeExitProfileDifference(
            List<BridgeExitProfilePoint> oldPoints,
            List<HorizontalProfileStation> newStations,
            int[] ordinals,
            ProfileStationKind[] kinds,
            BridgeExitFootRetry retry,
            RoadClass roadClass) {
        // Coordinates are keyed through ProfileRefinementState.coordinate; a key seen twice on
        // either side is marked ambiguous, and the first point seen keeps its slot.
        Map<Long, BridgeExitProfilePoint> oldByCoordinate = new HashMap<>();
        Map<Long, BridgeExitProfilePoint> newByCoordinate = new HashMap<>();
        Set<Long> ambiguous = new HashSet<>();
        for (BridgeExitProfilePoint point : oldPoints) {
            long coordinate = ProfileRefinementState.coordinate(point.x(), point.z());
            if (oldByCoordinate.putIfAbsent(coordinate, point) != null) {
                ambiguous.add(coordinate);
            }
        }
        List<BridgeExitProfilePoint> newPoints = bridgeExitProfileSnapshot(newStations, ordinals, kinds);
        for (BridgeExitProfilePoint point : newPoints) {
            long coordinate = ProfileRefinementState.coordinate(point.x(), point.z());
            if (newByCoordinate.putIfAbsent(coordinate, point) != null) {
                ambiguous.add(coordinate);
            }
        }
        int halfWidth = RouteSurfaceGeometryPolicy.v4ThreeSevenThree()
                .totalWidthBlocks(roadClass) / 2;
        // The local box covers the retry point and the pivot, widened by halfWidth. Example: retry
        // (6,5), pivot (10,5), halfWidth 3 gives x 3..13 and z 2..8.
        long boxMinX = (long) Math.min(retry.x(), retry.turn().x()) - halfWidth;
        long boxMaxX = (long) Math.max(retry.x(), retry.turn().x()) + halfWidth;
        long boxMinZ = (long) Math.min(retry.z(), retry.turn().z()) - halfWidth;
        long boxMaxZ = (long) Math.max(retry.z(), retry.turn().z()) + halfWidth;
        int commonUnique = 0;
        int changedLocal = 0;
        int changedRemote = 0;
        ArrayList<String> remoteExamples = new ArrayList<>(4);
        for (BridgeExitProfilePoint point : newPoints) {
            long coordinate = ProfileRefinementState.coordinate(point.x(), point.z());
            BridgeExitProfilePoint old = oldByCoordinate.get(coordinate);
            // Only coordinates present in the old profile and unambiguous on both sides are
            // compared; new-only points are skipped here.
            if (old == null || ambiguous.contains(coordinate)) {
                continue;
            }
            commonUnique++;
            // A point counts as changed when its ordinal (y) or its kind differs.
            if (old.y() == point.y() && old.kind() == point.kind()) {
                continue;
            }
            if (point.x() >= boxMinX && point.x() <= boxMaxX
                    && point.z() >= boxMinZ && point.z() <= boxMaxZ) {
                changedLocal++;
            } else {
                changedRemote++;
                // At most four remote examples are kept, but every remote change is still counted.
                if (remoteExamples.size() < 4) {
                    remoteExamples.add("(" + point.x() + "," + point.z()
                            + "):" + old.y() + "/" + old.kind()
                            + "->" + point.y() + "/" + point.kind());
                }
            }
        }
        // These counts use the key sets, so an ambiguous coordinate is still counted once here.
        long missingCount = oldByCoordinate.keySet().stream()
                .filter(coordinate -> !newByCoordinate.containsKey(coordinate))
                .count();
        long newCount = newByCoordinate.keySet().stream()
                .filter(coordinate -> !oldByCoordinate.containsKey(coordinate))
                .count();
        return "oldStations=" + oldPoints.size()
                + ",newStations=" + newPoints.size()
                + ",missingCoordinates=" + missingCount
                + ",newCoordinates=" + newCount
                + ",ambiguousCoordinates=" + ambiguous.size()
                + ",commonUnique=" + commonUnique
                + ",changedLocal=" + changedLocal
                + ",changedRemote=" + changedRemote
                + ",localBox=" + boxMinX + ":" + boxMinZ
                + ".." + boxMaxX + ":" + boxMaxZ
                + ",remoteExamples=" + remoteExamples;
    }

    private static String bridgeExitFootProbeDetail(
            List<HorizontalProfileStation> stations,
            String reason,
            RoadClass roadClass) {
        // Derives the same witness and foot target as refineBridgeExitTurnFoot, but in long
        // without the range check, and only reports them as text; UNBOUND_TURN_WITNESS means no
        // witness could be derived.
        PrePhysicalTerminalFailure failure = prePhysicalTerminalFailure(stations, reason).orElse(null);
        TurnFailureWitness witness = failure == null
                ? null : bridgeExitTurnFailureWitness(failure).orElse(null);
        if (witness == null) {
            return "UNBOUND_TURN_WITNESS";
        }
        int footOffset = Math.addExact(RouteSurfaceGeometryPolicy.v4ThreeSevenThree()
                .totalWidthBlocks(roadClass) / 2, 1);
        long targetX = witness.x() - (long) witness.incomingX() * footOffset;
        long targetZ = witness.z() - (long) witness.incomingZ() * footOffset;
        // Int station coordinates are widened to long for this comparison.
        boolean present = stations.stream().anyMatch(
                station -> station.x() == targetX && station.z() == targetZ);
        return "pivot=" + witness.x() + "," + witness.z()
                + ",target=" + targetX + "," + targetZ + ",present=" + present;
    }

    // 把连续的工程站点段收集为桥或隧道证据；任一段缺少证据则整体返回空
    static Optional<List<EngineeringCrossingRun>> crossingRuns(
            List<HorizontalProfileStation> stations,
            int[] ordinals,
            ProfileStationKind[] kinds,
            boolean[] capped,
            SegmentType[] segmentTypes,
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            StringBuilder detail) {
        // Cleared at the start of every call, so no value left by an earlier call remains while
        // this one runs.
        context.pendingBridgeApproachIntrusion = null;
        ArrayList<EngineeringCrossingRun> runs = new ArrayList<>();
        // Only interior indices start a run, so runStart-1 always exists.
        for (int index = 1; index + 1 < kinds.length; index++) {
            if (!kinds[index].engineered()) {
                continue;
            }
            ProfileStationKind kind = kinds[index];
            int runStart = index;
            int runEnd = index;
            // Kinds that are not bridge-compatible group only identical neighbours;
            // bridge-compatible kinds may mix while the widened span stays straight.
            if (!bridgeCompatible(kind)) {
                while (runEnd + 1 < kinds.length - 1 && kinds[runEnd + 1] == kind) {
                    runEnd++;
                }
            } else {
                while (runEnd + 1 < kinds.length - 1
                        && bridgeCompatible(kinds[runEnd + 1])
                        && straightStationRun(stations, runStart - 1, runEnd + 2)) {
                    runEnd++;
                }
                // A mixed bridge run is labelled WATER if any of its stations is WATER, otherwise
                // RAVINE; for example RAVINE, WATER, RAVINE yields a WATER bridge.
                kind = Arrays.stream(kinds, runStart, runEnd + 1)
                        .anyMatch(value -> value == ProfileStationKind.WATER)
                        ? ProfileStationKind.WATER
                        : ProfileStationKind.RAVINE;
            }
            int fromOrdinal;
            int toOrdinal;
            // Tunnel bounds come from tunnelFirstOrdinal and tunnelLastOrdinal, with capped read
            // at the run's first station.
            if (kind == ProfileStationKind.MOUNTAIN) {
                fromOrdinal = tunnelFirstOrdinal(
                        stations, kinds, ordinals, runStart, runEnd, capped[runStart]);
                toOrdinal = tunnelLastOrdinal(stations, kinds, ordinals, runStart, runEnd);
            } else {
                // Other runs span station indices from the station before the run to its last
                // station, the same range bridgeExitTurnClearanceFailure reports as
                // bridgeOrdinals.
                fromOrdinal = runStart - 1;
                toOrdinal = runEnd;
            }
            // Only WATER and RAVINE get bridge evidence; every other label, including MOUNTAIN, is
            // recorded as a tunnel run.
            if (kind == ProfileStationKind.WATER || kind == ProfileStationKind.RAVINE) {
                BridgeEvidence evidence = bridgeEvidence(stations, ordinals, fromOrdinal, toOrdinal,
                        kind, kinds, context, footprints, detail).orElse(null);
                // One run without evidence discards all runs gathered so far; detail keeps
                // whatever the evidence builders appended.
                if (evidence == null) {
                    return Optional.empty();
                }
                runs.add(new BridgeRunEvidence(fromOrdinal, toOrdinal, evidence));
            } else {
                TunnelEvidence evidence = tunnelEvidence(stations, ordinals, fromOrdinal, toOrdinal,
                        capped[runStart], context, footprints, detail).orElse(null);
                if (evidence == null) {
                    return Optional.empty();
                }
                runs.add(new TunnelRunEvidence(fromOrdinal, toOrdinal, evidence));
            }
            // Skips the rest of the run so each station belongs to at most one run.
            index = runEnd;
        }
        // Unmodifiable result, empty when no interior station is engineered.
        return Optional.of(List.copyOf(runs));
    }

}

/*
 * Turns a horizontal road profile of stations into flat groups: each station carries a band of
 * allowed planes (lowPlanes..highPlanes), and every station that must be flat with others is
 * joined into a group whose members all get the intersection of their bands.
 * constrainVehicleTurnWindows does this for incoming groups, for the stretch around each change of
 * direction and for the endpoint tangents; constrainEngineeredRuns does it for bridge and tunnel
 * runs, using the tunnel helpers to decide where a tunnel's flat scope ends. Both methods take
 * station-indexed parallel arrays, narrow the band arrays in place, and return group ids per
 * station, with -1 for ungrouped stations. On failure they build a reason string instead, and
 * appendBridgePreparationFailureContext later parses that reason to append a window of per-station
 * details.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * All members shown are static and keep no state between calls; callers own the station list and
 * the band arrays, which these methods overwrite.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * Merges existing flat groups, turn windows and endpoint tangents into shared flat groups and
     * narrows every member's band to the group's common band.
     */
    static Optional<int[]> constrainVehicleTurnWindows(
            List<HorizontalProfileStation> stationList,
            ProfileStationKind[] kinds,
            int[] lowPlanes,
            int[] highPlanes,
            int[] existingFlatGroups,
            EndpointTangentConstraint endpointTangent,
            StringBuilder rejectionReason
    ) {
        // The station count comes from the list, and all four arrays must match it; on a mismatch
        // the method rejects before any band is touched.
        int stations = stationList.size();
        if (stations != kinds.length
                || stations != lowPlanes.length
                || stations != highPlanes.length
                || stations != existingFlatGroups.length) {
            return rejectFlatGroups(rejectionReason, "TURN_GROUP_INPUT_MISMATCH");
        }
        // parents starts with every station as its own root, and stations are joined through
        // unionFlatGroup and identified by findFlatGroup. organized marks stations that belong to
        // some group; unmarked stations keep their band and get -1.
        int[] parents = new int[stations];
        boolean[] organized = new boolean[stations];
        for (int index = 0; index < stations; index++) {
            parents[index] = index;
        }
        // A negative incoming id means ungrouped. Every later station with the same id is joined
        // to the first station that carried it, so an incoming group stays whole even when its
        // members are not contiguous.
        Map<Integer, Integer> firstByGroup = new HashMap<>();
        for (int index = 0; index < stations; index++) {
            int group = existingFlatGroups[index];
            if (group < 0) {
                continue;
            }
            organized[index] = true;
            Integer first = firstByGroup.putIfAbsent(group, index);
            if (first != null) {
                unionFlatGroup(parents, first, index);
            }
        }
        // Only interior stations can be turns. A turn is any change in the sign of the x or z
        // step, e.g. (0,0)->(2,0)->(2,3) goes from 1,0 to 0,1. Steps (1,1) then (2,1) share signs
        // 1,1 and count as straight.
        for (int index = 1; index + 1 < stations; index++) {
            var previous = stationList.get(index - 1);
            var current = stationList.get(index);
            var next = stationList.get(index + 1);
            int inX = Integer.compare(current.x(), previous.x());
            int inZ = Integer.compare(current.z(), previous.z());
            int outX = Integer.compare(next.x(), current.x());
            int outZ = Integer.compare(next.z(), current.z());
            if (inX == outX && inZ == outZ) {
                continue;
            }
            // Walks back, adding the run of the station being left, until at least 6 blocks are
            // covered. With runs of 2 from index 5 the sums are 2, 4, 6, so start becomes 2. The
            // walk may overshoot: runs of 5 then 4 cover 9 blocks.
            int start = index;
            int behindDistance = 0;
            while (start > 0 && behindDistance < 6) {
                behindDistance = Math.addExact(
                        behindDistance,
                        stationList.get(start).runFromPrevious()
                );
                start -= 1;
            }
            int end = index;
            int aheadDistance = 0;
            // Mirrors the backward walk; the run of station end+1 is the gap from end to end+1.
            while (end + 1 < stations && aheadDistance < 6) {
                aheadDistance = Math.addExact(
                        aheadDistance,
                        stationList.get(end + 1).runFromPrevious()
                );
                end += 1;
            }
            // A walk that reached station 0 or the last station before 6 blocks means the turn
            // lies too close to an endpoint. Math.addExact throws ArithmeticException on overflow
            // rather than wrapping.
            if (behindDistance < 6
                    || aheadDistance < 6) {
                return rejectFlatGroups(rejectionReason, "TURN_TANGENT_TOO_SHORT@" + index);
            }
            // The whole window is joined to the turn station, so the windows of nearby turns that
            // overlap chain into one group.
            for (int member = start; member <= end; member++) {
                organized[member] = true;
                unionFlatGroup(parents, index, member);
            }
        }
        // Every station whose cumulative distance from station 0 is at most startFlatBlocks is
        // joined to station 0, and one of them must sit exactly at that distance. With
        // startFlatBlocks 4 and runs 2,2,3, the distances 2 and 4 are joined and matched, and 7
        // stops the walk. With runs 3,3 only 3 is joined, so the start is rejected.
        if (endpointTangent.startRequired()) {
            long distance = 0L;
            boolean matched = false;
            organized[0] = true;
            // Station 0 itself never counts as the match, so a single-station profile always fails
            // here.
            for (int index = 1; index < stations; index++) {
                distance = Math.addExact(
                        distance,
                        stationList.get(index).runFromPrevious()
                );
                if (distance > endpointTangent.startFlatBlocks()) {
                    break;
                }
                organized[index] = true;
                unionFlatGroup(parents, 0, index);
                matched |= distance == endpointTangent.startFlatBlocks();
            }
            if (!matched) {
                return rejectFlatGroups(rejectionReason, "ENDPOINT_START_TANGENT_STATION_MISSING");
            }
        }
        // From the last station backwards, the run of index is the gap from index-1 to index, so
        // station index-1 lies at distance from the end. With endFlatBlocks 3 and final runs 1,2,
        // the distances 2 and 3 join the two preceding stations, and 3 matches.
        if (endpointTangent.endRequired()) {
            int endIndex = stations - 1;
            long distance = 0L;
            boolean matched = false;
            organized[endIndex] = true;
            for (int index = endIndex; index > 0; index--) {
                distance = Math.addExact(
                        distance,
                        stationList.get(index).runFromPrevious()
                );
                if (distance > endpointTangent.endFlatBlocks()) {
                    break;
                }
                organized[index - 1] = true;
                unionFlatGroup(parents, endIndex, index - 1);
                matched |= distance == endpointTangent.endFlatBlocks();
            }
            if (!matched) {
                return rejectFlatGroups(rejectionReason, "ENDPOINT_END_TANGENT_STATION_MISSING");
            }
        }
        // Each root's band is the largest low and the smallest high of its members. It starts at
        // the full int range, so a one-member group keeps its own band.
        Map<Integer, int[]> bounds = new TreeMap<>();
        for (int index = 0; index < stations; index++) {
            if (!organized[index]) {
                continue;
            }
            int group = findFlatGroup(parents, index);
            var band = bounds.computeIfAbsent(
                    group,
                    ignored -> new int[] {
                            Integer.MIN_VALUE,
                            Integer.MAX_VALUE
                    }
            );
            band[0] = Math.max(band[0], lowPlanes[index]);
            band[1] = Math.min(band[1], highPlanes[index]);
        }
        int[] flatGroups = new int[stations];
        Arrays.fill(flatGroups, -1);
        Map<Integer, Integer> groupIds = new TreeMap<>();
        for (int index = 0; index < stations; index++) {
            if (!organized[index]) {
                continue;
            }
            int group = findFlatGroup(parents, index);
            int[] band = bounds.get(group);
            // Members of one root share the same band, so an empty intersection is caught at the
            // group's lowest-index member. Groups met earlier in the scan have already been
            // written into the band arrays when this rejects.
            if (band[0] > band[1]) {
                return rejectFlatGroups(rejectionReason, turnFlatConflictEvidence(
                        stationList,
                        kinds,
                        lowPlanes,
                        highPlanes,
                        organized,
                        parents,
                        group,
                        index
                ));
            }
            // Ids are dense and follow the order of each group's lowest-index member:
            // computeIfAbsent reads size() before inserting, giving 0, 1, 2 and so on. They are
            // not the roots; root 7 whose first member is station 0 gets id 0.
            int assignedGroup = groupIds.computeIfAbsent(group, ignored -> groupIds.size());
            // Writes the group's common band over the station's own band, in place in the caller's
            // arrays.
            lowPlanes[index] = band[0];
            highPlanes[index] = band[1];
            flatGroups[index] = assignedGroup;
        }
        return Optional.of(flatGroups);
    }

    private static String turnFlatConflictEvidence(
            List<HorizontalProfileStation> stations,
            ProfileStationKind[] kinds,
            int[] lowPlanes,
            int[] highPlanes,
            boolean[] organized,
            int[] parents,
            int group,
            int triggerIndex
    ) {
        // Rescans every station for members of the failing root. first and last give only the
        // span, which may also contain stations outside the group.
        int first = -1;
        int last = -1;
        int members = 0;
        int highMinIndex = -1;
        int lowMaxIndex = -1;
        int totalTurns = 0;
        StringBuilder turns = new StringBuilder();
        int maxListedTurns = 4;
        for (int index = 0; index < stations.size(); index++) {
            if (!organized[index] || findFlatGroup(parents, index) != group) {
                continue;
            }
            if (first < 0) {
                first = index;
            }
            last = index;
            members += 1;
            // highMinIndex ends at the member with the largest low plane, which sets the group's
            // floor, and lowMaxIndex at the member with the smallest high plane, which sets its
            // ceiling. Together they show the floor above the ceiling, and on ties the earlier
            // index stays.
            if (highMinIndex < 0 || lowPlanes[index] > lowPlanes[highMinIndex]) {
                highMinIndex = index;
            }
            if (lowMaxIndex < 0 || highPlanes[index] < highPlanes[lowMaxIndex]) {
                lowMaxIndex = index;
            }
            // Endpoints are never counted as turns, matching the direction-sign test used to build
            // the groups.
            if (index <= 0 || index + 1 >= stations.size()) {
                continue;
            }
            var previous = stations.get(index - 1);
            var current = stations.get(index);
            var next = stations.get(index + 1);
            int inX = Integer.compare(current.x(), previous.x());
            int inZ = Integer.compare(current.z(), previous.z());
            int outX = Integer.compare(next.x(), current.x());
            int outZ = Integer.compare(next.z(), current.z());
            if (inX == outX && inZ == outZ) {
                continue;
            }
            // All turns are counted, but only the first four are listed, e.g. 12@(40,8):1,0>0,1.
            // turnsOmitted is the remainder, never below 0.
            totalTurns += 1;
            if (totalTurns <= maxListedTurns) {
                if (!turns.isEmpty()) {
                    turns.append(';');
                }
                turns.append(index).append('@').append('(')
                        .append(current.x()).append(',').append(current.z()).append("):")
                        .append(inX).append(',').append(inZ).append('>')
                        .append(outX).append(',').append(outZ);
            }
        }
        return "TURN_OR_ENGINEERED_RUN_NOT_FLAT@" + triggerIndex
                + "[root=" + group
                + ",component=" + first + ".." + last
                + ",members=" + members
                + ",turns=" + turns
                + ",turnsOmitted=" + Math.max(0, totalTurns - maxListedTurns)
                + ",highMin=" + flatConflictWitness(
                        highMinIndex,
                        stations,
                        kinds,
                        lowPlanes,
                        highPlanes
                )
                + ",lowMax=" + flatConflictWitness(
                        lowMaxIndex,
                        stations,
                        kinds,
                        lowPlanes,
                        highPlanes
                )
                + "]";
    }

    /**
     * runFromPrevious is the block distance from the previous station and must lie in 0..256
     * inclusive, or the constructor throws IllegalArgumentException.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0
                    || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * The role of a station in the profile: every kind except SURFACE is engineered, but
     * BRIDGE_APPROACH never starts a run in constrainEngineeredRuns.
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
     * Gives each engineered run, together with its bounding stations, one common flat band and
     * flat group id.
     */
    static Optional<int[]> constrainEngineeredRuns(
            List<HorizontalProfileStation> stationList,
            ProfileStationKind[] kinds,
            int[] lowPlanes,
            int[] highPlanes,
            StringBuilder rejectionReason
    ) {
        // The size comes from kinds alone, so stationList and both band arrays must be at least
        // this long; this method does not check it.
        int stations = kinds.length;
        int[] flatGroups = new int[stations];
        Arrays.fill(flatGroups, -1);
        int nextFlatGroup = 0;
        // Runs start only at interior stations; the first and last stations are only ever scope
        // ends.
        for (int index = 1; index + 1 < stations; index++) {
            if (!kinds[index].engineered()
                    || kinds[index] == ProfileStationKind.BRIDGE_APPROACH) {
                continue;
            }
            ProfileStationKind kind = kinds[index];
            int end = index;
            // A run extends over consecutive stations of the same kind but stops before the last
            // station. Kinds S W W W S give index 1 and end 3, while WATER followed by RAVINE
            // forms two separate runs.
            while (end + 1 < stations - 1 && kinds[end + 1] == kind) {
                end += 1;
            }
            // A one-station tunnel has no interior and is rejected. The -1 ordinals leave
            // segmentOrdinals out of the witness.
            if (kind == ProfileStationKind.MOUNTAIN && index == end) {
                return rejectFlatGroups(rejectionReason, tunnelNoInteriorWitness(
                        stationList,
                        kinds,
                        lowPlanes,
                        highPlanes,
                        index,
                        "FLAT_GROUP",
                        -1,
                        -1
                ));
            }
            // The scope begins at the station before the run. For a bridge it normally ends at the
            // station after the run; for a tunnel tunnelFlatScopeLast may keep the station after
            // the tunnel out.
            int start = index - 1;
            int flatEnd = kind == ProfileStationKind.MOUNTAIN
                    ? tunnelFlatScopeLast(
                            stationList,
                            kinds,
                            index,
                            end,
                            lowPlanes,
                            highPlanes
                    )
                    : bridgeFlatScopeLast(kinds, end, lowPlanes, highPlanes);
            int commonLow = Integer.MIN_VALUE;
            int commonHigh = Integer.MAX_VALUE;
            int adjacentGroup = -1;
            // A station that is already grouped lies in an earlier run's scope. It is accepted
            // only once, at the scope start of a tunnel: a SURFACE station whose previous station
            // is bridge-compatible, in the same group and on a straight line through the next
            // station. The tunnel then joins that group; any other grouped member is an overlap.
            for (int member = start; member <= flatEnd; member++) {
                if (flatGroups[member] >= 0) {
                    boolean forefieldChain = member == start
                            && kind == ProfileStationKind.MOUNTAIN
                            && kinds[member] == ProfileStationKind.SURFACE
                            && member > 0
                            && bridgeCompatible(kinds[member - 1])
                            && flatGroups[member - 1] == flatGroups[member]
                            && straightStationRun(stationList, member - 1, member + 1);
                    if (!forefieldChain || adjacentGroup >= 0) {
                        return rejectFlatGroups(
                                rejectionReason,
                                "ENGINEERED_RUNS_OVERLAP@" + member
                        );
                    }
                    adjacentGroup = flatGroups[member];
                }
                // The intersection also takes in the band of a station that was grouped before.
                commonLow = Math.max(commonLow, lowPlanes[member]);
                commonHigh = Math.min(commonHigh, highPlanes[member]);
            }
            // This reason format is parsed by appendBridgePreparationFailureContext, which needs
            // the marker, start, dash, end, bracket and kind=; if it changes, that method just
            // returns without adding anything.
            if (commonLow > commonHigh) {
                var station = stationList.get(index);
                return rejectFlatGroups(rejectionReason, "ENGINEERED_RUN_NOT_FLAT@"
                        + index
                        + '-'
                        + end
                        + "[x=" + station.x()
                        + ",z=" + station.z()
                        + ",kind=" + kind
                        + ",scope=" + start + '-' + flatEnd
                        + ",left=" + lowPlanes[start] + ".." + highPlanes[start]
                        + ",run=" + lowPlanes[index] + ".." + highPlanes[index]
                        + ",right=" + lowPlanes[flatEnd] + ".." + highPlanes[flatEnd]
                        + ",members="
                        + engineeredRunBandWindow(
                                kinds,
                                lowPlanes,
                                highPlanes,
                                index,
                                end
                        )
                        + ",common=" + commonLow + ".." + commonHigh + "]"
                        + (kind == ProfileStationKind.MOUNTAIN
                                ? mountainFlatGroupWindow(flatGroups, index, end)
                                : ""));
            }
            // After joining an earlier group, its stations before the scope are walked back while
            // they carry that id and set to the new common band. This keeps one band across the
            // whole merged group, and since the join station is part of the intersection, the
            // earlier band can only tighten.
            if (adjacentGroup >= 0) {
                for (int member = start - 1; member >= 0; member--) {
                    if (flatGroups[member] != adjacentGroup) {
                        break;
                    }
                    lowPlanes[member] = commonLow;
                    highPlanes[member] = commonHigh;
                }
            }
            // A fresh id is used only when no earlier group was joined.
            for (int member = start; member <= flatEnd; member++) {
                lowPlanes[member] = commonLow;
                highPlanes[member] = commonHigh;
                flatGroups[member] = adjacentGroup >= 0 ? adjacentGroup : nextFlatGroup;
            }
            if (adjacentGroup < 0) {
                nextFlatGroup += 1;
            }
            // The loop's increment resumes at end+1, the usual scope end. A run starting at end+2
            // therefore finds its scope start already grouped, which is an overlap unless it is
            // the tunnel forefield case.
            index = end;
        }
        return Optional.of(flatGroups);
    }

    private static String tunnelNoInteriorWitness(
            List<HorizontalProfileStation> stationList,
            ProfileStationKind[] kinds,
            int[] lowPlanes,
            int[] highPlanes,
            int index,
            String stage,
            int segmentFirstOrdinal,
            int segmentLastOrdinal
    ) {
        // Reads the neighbours on both sides, which exist because only interior stations are
        // passed in.
        var station = stationList.get(index);
        var previous = stationList.get(index - 1);
        var next = stationList.get(index + 1);
        String witness = "TUNNEL_HAS_NO_INTERIOR@" + index
                + "[stage=" + stage
                + ",station=(" + station.x() + ',' + station.z()
                + "),run=" + station.runFromPrevious()
                + ",kind=" + kinds[index]
                + ",band=" + sampledBandForFailure(lowPlanes, highPlanes, index)
                + ",previous=" + (index - 1) + "@("
                + previous.x() + ',' + previous.z() + "):"
                + kinds[index - 1] + ':'
                + sampledBandForFailure(lowPlanes, highPlanes, index - 1)
                + ",next=" + (index + 1) + "@(" + next.x() + ','
                + next.z() + "):" + kinds[index + 1] + ':'
                + sampledBandForFailure(lowPlanes, highPlanes, index + 1);
        // segmentOrdinals is appended only for a non-negative first ordinal.
        if (segmentFirstOrdinal >= 0) {
            witness += ",segmentOrdinals=" + segmentFirstOrdinal + ".."
                    + segmentLastOrdinal;
        }
        return witness + "]";
    }

    private static String sampledBandForFailure(
            int[] lowPlanes,
            int[] highPlanes,
            int index
    ) {
        // A null array or an out-of-range index yields UNAVAILABLE, so building the diagnostic
        // does not fail on a band lookup.
        if (lowPlanes == null
                || highPlanes == null
                || index < 0
                || index >= lowPlanes.length
                || index >= highPlanes.length) {
            return "UNAVAILABLE";
        }
        return lowPlanes[index] + ".." + highPlanes[index];
    }

    private static int bridgeFlatScopeLast(
            ProfileStationKind[] kinds,
            int end,
            int[] lowPlanes,
            int[] highPlanes
    ) {
        // When a RAVINE run is followed by a BRIDGE_APPROACH station that is not the last station,
        // and both stations are pinned to a single plane (low == high), the approach is left out
        // of the scope. Otherwise the scope takes the station after the run.
        boolean trailingBridgeForefield = kinds[end] == ProfileStationKind.RAVINE
                && end + 1 < kinds.length - 1
                && kinds[end + 1] == ProfileStationKind.BRIDGE_APPROACH
                && lowPlanes[end] == highPlanes[end]
                && lowPlanes[end + 1] == highPlanes[end + 1];
        return trailingBridgeForefield ? end : end + 1;
    }

    private static String mountainFlatGroupWindow(
            int[] flatGroups,
            int index,
            int end
    ) {
        // The marker is what appendBridgePreparationFailureContext looks for. Ids are read before
        // the failing run writes its own, so its stations show UNASSIGNED or ids from earlier
        // runs, hence PARTIAL_AT_FAILURE.
        StringBuilder window = new StringBuilder(";flatGroupsAtFailure=");
        window.append("PARTIAL_AT_FAILURE[");
        int firstParent = Math.max(0, index - 2);
        int lastParent = Math.min(flatGroups.length - 1, end + 2);
        for (int parent = firstParent; parent <= lastParent; parent++) {
            // With more than 10 entries, the window shows five at the head, then "...", then five
            // at the tail. For index 3, end 20, the window 1..22 lists 1..5 and 18..22.
            if (lastParent - firstParent + 1 > 10 && parent == firstParent + 5) {
                window.append("...|");
                parent = lastParent - 4;
            }
            // A separator is added unless the previous text already ends with '|', as it does
            // after the elision marker.
            if (parent > firstParent && window.charAt(window.length() - 1) != '|') {
                window.append('|');
            }
            window.append(parent).append(':');
            if (flatGroups[parent] < 0) {
                window.append("UNASSIGNED");
                continue;
            }
            window.append(flatGroups[parent]);
        }
        return window.append(']').toString();
    }

    private static String engineeredRunBandWindow(
            ProfileStationKind[] kinds,
            int[] lowPlanes,
            int[] highPlanes,
            int firstMember,
            int lastMember
    ) {
        StringBuilder members = new StringBuilder();
        // More than 8 members shows three at each end: members 0..9 list 0,1,2, then "...", then
        // 7,8,9.
        int memberCount = lastMember - firstMember + 1;
        for (int member = firstMember; member <= lastMember; member++) {
            if (memberCount > 8 && member == firstMember + 3) {
                members.append("...|");
                member = lastMember - 2;
            }
            if (!members.isEmpty() && members.charAt(members.length() - 1) != '|') {
                members.append('|');
            }
            members.append(member)
                    .append(':')
                    .append(kinds[member])
                    .append(':')
                    .append(lowPlanes[member])
                    .append("..")
                    .append(highPlanes[member]);
        }
        return members.toString();
    }

    static void appendBridgePreparationFailureContext(
            StringBuilder rejectionReason,
            String[] bridgePreparationRejectionReasons,
            List<HorizontalProfileStation> stationList,
            DtcV4TerrainView.PlannedSurface[] baseSurfaces,
            ProfileStationKind[] kinds,
            int[] flatGroups,
            int[] lowPlanes,
            int[] highPlanes,
            int[] preFailureLowPlanes,
            int[] preFailureHighPlanes,
            String phaseLabel
    ) {
        // Acts only on a not-flat rejection from constrainEngineeredRuns; for any other reason the
        // builder is left unchanged.
        String reason = rejectionReason.toString();
        String marker = "ENGINEERED_RUN_NOT_FLAT@";
        // The kind is found by substring search. If both a bridge and a tunnel kind appear, the
        // tunnel window sizes and mountain details are used.
        boolean bridge = reason.contains("kind=WATER")
                || reason.contains("kind=RAVINE");
        boolean tunnel = reason.contains("kind=MOUNTAIN");
        if (!reason.startsWith(marker) || (!bridge && !tunnel)) {
            return;
        }
        // "ENGINEERED_RUN_NOT_FLAT@12-15[x=..." yields 12 and 15; unparsable numbers leave the
        // builder unchanged.
        int dash = reason.indexOf("-", marker.length());
        int bracket = dash < 0 ? -1 : reason.indexOf("[", dash + 1);
        if (dash < 0 || bracket < 0) {
            return;
        }
        int failedStart;
        int failedEnd;
        try {
            failedStart = Integer.parseInt(reason.substring(marker.length(), dash));
            failedEnd = Integer.parseInt(reason.substring(dash + 1, bracket));
        } catch (NumberFormatException ignored) {
            return;
        }
        // Keeps the run interior, so failedStart-1 and failedEnd+1 are valid indices below.
        if (failedStart < 1
                || failedEnd < failedStart
                || failedEnd >= stationList.size() - 1) {
            return;
        }
        // A tunnel window spans two stations on each side, clamped to the profile; a bridge window
        // spans one on each side, kept inside 1..size-2. A tunnel 3..6 in 20 stations gives 1..8.
        int first = tunnel ? Math.max(0, failedStart - 2) : Math.max(1, failedStart - 1);
        int last = tunnel
                ? Math.min(stationList.size() - 1, failedEnd + 2)
                : Math.min(stationList.size() - 2, failedEnd + 1);
        if (tunnel) {
            // bodyBand intersects only the tunnel's own stations, and leftBodyBand then adds the
            // entry station before it.
            int identicalLow = Integer.MIN_VALUE;
            int identicalHigh = Integer.MAX_VALUE;
            for (int member = failedStart; member <= failedEnd; member++) {
                identicalLow = Math.max(identicalLow, lowPlanes[member]);
                identicalHigh = Math.min(identicalHigh, highPlanes[member]);
            }
            rejectionReason.append(";mountainBoundary=[")
                    .append("phase=").append(phaseLabel)
                    .append(",entryScope=").append(failedStart - 1)
                    .append(",entryPortalTarget=").append(failedStart)
                    .append(",bodyBand=").append(identicalLow)
                    .append("..").append(identicalHigh)
                    .append(",leftBodyBand=").append(Math.max(
                            identicalLow,
                            lowPlanes[failedStart - 1]
                    ))
                    .append("..").append(Math.min(
                            identicalHigh,
                            highPlanes[failedStart - 1]
                    ))
                    .append(",bridgeExitGeometryEligible=")
                    .append(bridgeBoundTunnelForefield(
                            stationList,
                            kinds,
                            failedStart,
                            failedEnd
                    ))
                    .append(",surfaceExitGeometryEligible=")
                    .append(surfaceBoundTunnelForefield(
                            stationList,
                            kinds,
                            failedStart,
                            failedEnd
                    ))
                    .append(",naturalScopeLast=")
                    .append(tunnelFlatScopeLast(
                            stationList,
                            kinds,
                            failedStart,
                            failedEnd,
                            lowPlanes,
                            highPlanes
                    ))
                    .append(",rawOriginalBands=UNAVAILABLE")
                    .append(",boundForefield=NOT_EVALUATED")
                    .append(']');
            // mountainFlatGroupWindow normally adds this field already; otherwise a placeholder
            // keeps it present.
            if (reason.indexOf(";flatGroupsAtFailure=") < 0) {
                rejectionReason.append(";flatGroupsAtFailure=UNAVAILABLE");
            }
        }
        // Bridges only: reports the first station in the window with a non-null preparation
        // reason, so the array must cover every window index. Tunnels never report one.
        int firstPreparationIndex = -1;
        for (int candidate = first; candidate <= last; candidate++) {
            if (!tunnel && bridgePreparationRejectionReasons[candidate] != null) {
                firstPreparationIndex = candidate;
                break;
            }
        }
        if (firstPreparationIndex >= 0) {
            rejectionReason.append(";bridgePreparation@")
                    .append(firstPreparationIndex)
                    .append('=')
                    .append(bridgePreparationRejectionReasons[firstPreparationIndex]);
        }
        rejectionReason.append(";stationWindow=");
        // A tunnel window longer than 10 is elided to five stations at each end, a bridge window
        // longer than 9 to four.
        int listedStations = last - first + 1;
        for (int index = first; index <= last; index++) {
            if (listedStations > (tunnel ? 10 : 9)
                    && index == first + (tunnel ? 5 : 4)) {
                rejectionReason.append("...|");
                index = last - (tunnel ? 4 : 3);
            }
            if (index > first && rejectionReason.charAt(rejectionReason.length() - 1) != '|') {
                rejectionReason.append('|');
            }
            var station = stationList.get(index);
            // Each entry shows index, position, run, base surface kind (UNAVAILABLE for a null
            // entry), role, group id and current band.
            rejectionReason.append(index)
                    .append("@(").append(station.x()).append(',')
                    .append(station.z()).append(')')
                    .append(":run").append(station.runFromPrevious())
                    .append(":surface=").append(
                            baseSurfaces[index] == null ? "UNAVAILABLE" : baseSurfaces[index].kind()
                    )
                    .append(":role=").append(kinds[index])
                    .append(":g").append(flatGroups[index])
                    .append(":a").append(lowPlanes[index]).append("..")
                    .append(highPlanes[index]);
            if (tunnel) {
                // The band from before the failure is shown for tunnels only, and only when both
                // arrays cover the index.
                rejectionReason.append(":PRE_BEARING=");
                if (preFailureLowPlanes == null
                        || preFailureHighPlanes == null
                        || index >= preFailureLowPlanes.length
                        || index >= preFailureHighPlanes.length) {
                    rejectionReason.append("UNAVAILABLE");
                } else {
                    rejectionReason.append(preFailureLowPlanes[index])
                            .append("..")
                            .append(preFailureHighPlanes[index]);
                }
            }
        }
    }

    private static int tunnelLastOrdinal(
            List<HorizontalProfileStation> stationList,
            ProfileStationKind[] kinds,
            int[] lowPlanes,
            int segmentFirstIndex,
            int segmentLastIndex
    ) {
        // Short-circuit && means lowPlanes[segmentLastIndex+1] is read only after the forefield
        // test has shown that two stations follow the tunnel.
        boolean flatTunnelFreesEntryOrdinal = bridgeBoundTunnelForefield(
                stationList,
                kinds,
                segmentFirstIndex,
                segmentLastIndex
        ) && lowPlanes[segmentLastIndex] != lowPlanes[segmentLastIndex + 1];
        boolean surfaceEquivalentFreesEntryOrdinal = surfaceBoundTunnelForefield(
                stationList,
                kinds,
                segmentFirstIndex,
                segmentLastIndex
        ) && lowPlanes[segmentLastIndex + 1] > lowPlanes[segmentLastIndex];
        // A bridge-bound forefield whose plane differs from the tunnel end, or a surface-bound one
        // that rises above it, moves the last ordinal one station back.
        return flatTunnelFreesEntryOrdinal
                || surfaceEquivalentFreesEntryOrdinal
                ? segmentLastIndex - 1
                : segmentLastIndex;
    }

    static int tunnelFirstOrdinal(
            List<HorizontalProfileStation> stationList,
            ProfileStationKind[] kinds,
            int[] lowPlanes,
            int segmentFirstIndex,
            int segmentLastIndex,
            boolean nativeWorldMirror
    ) {
        // All conditions must hold: the mirror flag is set; the tunnel has at least four stations
        // with two stations before it; the station before is SURFACE and the one before that
        // bridge-compatible; the run into the tunnel is exactly 1 block; the line from
        // segmentFirstIndex-2 to segmentFirstIndex+1 is straight; and the first three low planes
        // from the entry station on are equal.
        boolean oneBBound = nativeWorldMirror
                && segmentFirstIndex >= 2
                && segmentLastIndex - segmentFirstIndex >= 3
                && kinds[segmentFirstIndex - 1] == ProfileStationKind.SURFACE
                && bridgeCompatible(kinds[segmentFirstIndex - 2])
                && stationList.get(segmentFirstIndex).runFromPrevious() == 1
                && straightStationRun(stationList, segmentFirstIndex - 2, segmentFirstIndex + 1)
                && lowPlanes[segmentFirstIndex - 1] == lowPlanes[segmentFirstIndex]
                && lowPlanes[segmentFirstIndex] == lowPlanes[segmentFirstIndex + 1]
                && stationList.get(segmentFirstIndex + 1).runFromPrevious()
                        <= 4096;
        // When bound, the first ordinal is the tunnel's first station; otherwise it is the entry
        // station before it.
        return oneBBound ? segmentFirstIndex : segmentFirstIndex - 1;
    }

    /**
     * Returns the last station of a tunnel's flat scope: the station after the tunnel, unless a
     * bound forefield cannot share the tunnel's common band.
     */
    private static int tunnelFlatScopeLast(
            List<HorizontalProfileStation> stationList,
            ProfileStationKind[] kinds,
            int segmentFirstIndex,
            int segmentLastIndex,
            int[] lowPlanes,
            int[] highPlanes
    ) {
        // The ordinary scope end is the station right after the tunnel.
        int first = segmentLastIndex + 1;
        boolean bridgeBound = bridgeBoundTunnelForefield(
                stationList,
                kinds,
                segmentFirstIndex,
                segmentLastIndex
        );
        boolean surfaceBound = surfaceBoundTunnelForefield(
                stationList,
                kinds,
                segmentFirstIndex,
                segmentLastIndex
        );
        if (!bridgeBound && !surfaceBound) {
            return first;
        }
        int commonLow = Integer.MIN_VALUE;
        int commonHigh = Integer.MAX_VALUE;
        // The common band runs from the entry station to the last tunnel station and leaves out
        // the station after.
        for (int index = segmentFirstIndex - 1; index <= segmentLastIndex; index++) {
            commonLow = Math.max(commonLow, lowPlanes[index]);
            commonHigh = Math.min(commonHigh, highPlanes[index]);
        }
        // With a common band of 60..64, a bridge-bound station after the tunnel at 62..70 agrees
        // and stays in scope. A surface-bound one at 66..70 sits above the band, so the scope ends
        // at the tunnel's last station. An empty band returns first, and constrainEngineeredRuns
        // then rejects the run as not flat.
        boolean boundFlat = commonLow <= commonHigh;
        boolean flatAgreement = Math.max(commonLow, lowPlanes[first])
                <= Math.min(commonHigh, highPlanes[first]);
        if (boundFlat && (bridgeBound || lowPlanes[first] > commonHigh)) {
            return flatAgreement ? first : segmentLastIndex;
        }
        return first;
    }

    private static boolean bridgeBoundTunnelForefield(
            List<HorizontalProfileStation> stationList,
            ProfileStationKind[] kinds,
            int segmentFirstIndex,
            int segmentLastIndex
    ) {
        // Needs a tunnel of at least three stations, two stations after it, a SURFACE station then
        // a bridge-compatible one, and a straight line from the tunnel end through both.
        if (segmentLastIndex - segmentFirstIndex < 2
                || segmentLastIndex + 2 >= kinds.length
                || kinds[segmentLastIndex + 1] != ProfileStationKind.SURFACE
                || !bridgeCompatible(kinds[segmentLastIndex + 2])
                || !straightStationRun(
                        stationList,
                        segmentLastIndex,
                        segmentLastIndex + 2
                )) {
            return false;
        }
        // The surface station must sit 2..4097 blocks past the tunnel end.
        int run = stationList.get(segmentLastIndex + 1).runFromPrevious();
        return run >= 2
                && run <= 4097;
    }

    private static boolean surfaceBoundTunnelForefield(
            List<HorizontalProfileStation> stationList,
            ProfileStationKind[] kinds,
            int segmentFirstIndex,
            int segmentLastIndex
    ) {
        // Same shape as the bridge-bound test, but both stations after the tunnel must be SURFACE.
        if (segmentLastIndex - segmentFirstIndex < 2
                || segmentLastIndex + 2 >= kinds.length
                || kinds[segmentLastIndex + 1] != ProfileStationKind.SURFACE
                || kinds[segmentLastIndex + 2] != ProfileStationKind.SURFACE
                || !straightStationRun(
                        stationList,
                        segmentLastIndex,
                        segmentLastIndex + 2
                )) {
            return false;
        }
        // Either the first surface station sits 2..4097 blocks past the tunnel, or it sits 1 block
        // past and the next follows at least 1 block on, within 4097 in total. The long cast keeps
        // that sum from wrapping.
        int frontRun = stationList.get(segmentLastIndex + 1).runFromPrevious();
        return (frontRun >= 2
                && frontRun <= 4097)
                || (frontRun == 1
                        && stationList.get(segmentLastIndex + 2).runFromPrevious() >= 1
                        && (long) frontRun
                                + stationList.get(segmentLastIndex + 2).runFromPrevious()
                                <= 4097L);
    }

}

/*
 * Builds a bounded, hashed text snapshot of the graded-approach bridge runs on a chosen candidate,
 * plus a bounded listing of each route's selected candidate. capture first checks that the
 * stations and every per-station array line up with the candidate's segments. It then sums segment
 * lengths into cumulative offsets, widens each bridge with context stations, and prints header and
 * station rows until the bridge and row caps are hit. Counts and texts go in a fixed order into a
 * CanonicalSha256 digest whose result is the snapshot root.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.runtime.ProductionCurrentRoadPlanRevisionAssembler.HorizontalProfileStation;
import com.ixnovik.roadnetwork.materialization.runtime.ProductionCurrentRoadPlanRevisionAssembler.ProfileStationKind;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;

final class ProfiledBridgeSelectionDiagnostic {
    /**
     * Only bridges at positions 0 to 7 of the filtered list produce text; later ones still add to
     * the row total.
     */
    static final int MAX_BRIDGES = 8;
    /**
     * Row budget shared by all shown bridges together, so the last shown bridge may be cut short
     * to fit.
     */
    static final int MAX_ROWS = 512;
    /**
     * Minimum context distance in blocks before and after a bridge where the route allows; whole
     * stations are added, so the context can exceed it.
     */
    static final int CONTEXT_BLOCKS = 6;
    /**
     * Caps how many routes selectedBindings lists; its header still reports the full route count.
     */
    private static final int MAX_FAILURE_ROUTES = 64;

    private ProfiledBridgeSelectionDiagnostic() {
    }

    /**
     * root is the digest over counts and texts; totalBridges and requestedRows cover every
     * graded-approach run, while the shown fields count only what was printed.
     */
    record Snapshot(
            String root,
            int totalBridges,
            int shownBridges,
            int requestedRows,
            int shownRows,
            List<String> bridges
    ) {
        Snapshot {
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't
            // reach the snapshot.
            bridges = List.copyOf(bridges);
        }

        /**
         * True once any bridge was skipped or any row cut by the caps.
         */
        boolean truncated() {
            return shownBridges != totalBridges || shownRows != requestedRows;
        }
    }

    /**
     * Station i is the join between segments i-1 and i, so there is one more station than
     * segments. Throws IllegalArgumentException on a count or geometry mismatch and
     * ArithmeticException if offsets or the row total overflow.
     */
    static Snapshot capture(
            EngineeringCandidate selectedCandidate,
            List<HorizontalProfileStation> stations,
            int[] groundY,
            int[] originalLeft,
            int[] originalRight,
            ProfileStationKind[] originalKinds,
            int[] finalLeft,
            int[] finalRight,
            int[] reachableLeft,
            int[] reachableRight,
            ProfileStationKind[] finalKinds,
            int[] replacementFloorY,
            int[] selectedFloorY
    ) {
        int stationCount = stations.size();
        if (stationCount != selectedCandidate.segments().size() + 1
                || groundY.length != stationCount
                || originalLeft.length != stationCount
                || originalRight.length != stationCount
                || originalKinds.length != stationCount
                || finalLeft.length != stationCount
                || finalRight.length != stationCount
                || reachableLeft.length != stationCount
                || reachableRight.length != stationCount
                || finalKinds.length != stationCount
                || replacementFloorY.length != stationCount
                || selectedFloorY.length != stationCount) {
            throw new IllegalArgumentException("BRIDGE_DIAGNOSTIC_SOURCE_COUNT_MISMATCH");
        }
        // The profiler's canonical stations are the exact route-segment join nodes.
        // Even one changed join coordinate would make every later offset a different
        // geometry, so reject the source rather than publish a plausible diagnostic.
        long[] offsets = new long[stationCount];
        // Station 0 keeps offset 0 and each later one adds its segment length, so lengths 3 and 5
        // give offsets 0, 3, 8; each join's height must also equal selectedFloorY.
        for (int station = 1; station < stationCount; station++) {
            RouteSegment segment = selectedCandidate.segments().get(station - 1);
            HorizontalProfileStation prior = stations.get(station - 1);
            HorizontalProfileStation current = stations.get(station);
            if (segment.start().x() != prior.x()
                    || segment.start().z() != prior.z()
                    || segment.start().y() != selectedFloorY[station - 1]
                    || segment.end().x() != current.x()
                    || segment.end().z() != current.z()
                    || segment.end().y() != selectedFloorY[station]
                    || segment.lengthBlocks() != current.runFromPrevious()) {
                throw new IllegalArgumentException("BRIDGE_DIAGNOSTIC_SOURCE_GEOMETRY_MISMATCH");
            }
            offsets[station] = Math.addExact(offsets[station - 1], segment.lengthBlocks());
        }

        // Only bridge runs with a graded approach are reported.
        List<BridgeRunEvidence> bridgeRuns = selectedCandidate.bridgeRuns().stream()
                .filter(run -> run.evidence().gradedApproach())
                .toList();
        ArrayList<String> bridgeText = new ArrayList<>();
        int totalRows = 0;
        int shownRows = 0;
        for (int bridgePosition = 0; bridgePosition < bridgeRuns.size(); bridgePosition++) {
            BridgeRunEvidence bridge = bridgeRuns.get(bridgePosition);
            int exactStart = bridge.firstSegmentOrdinal();
            int exactEndExclusive = bridge.lastSegmentOrdinal() + 1;
            int first = exactStart;
            int endExclusive = exactEndExclusive;
            while (first > 0 && offsets[exactStart] - offsets[first] < CONTEXT_BLOCKS) first--;
            // Likewise steps past the end station of the last bridge segment, stopping at the
            // final station; rows run from first through endExclusive inclusive.
            while (endExclusive + 1 < stationCount
                    && offsets[endExclusive] - offsets[exactEndExclusive] < CONTEXT_BLOCKS) endExclusive++;
            int rowCount = endExclusive - first + 1;
            // Counts every graded-approach bridge, including skipped ones, so requestedRows
            // reflects the full size.
            totalRows = Math.addExact(totalRows, rowCount);
            if (bridgePosition >= MAX_BRIDGES || shownRows >= MAX_ROWS) continue;
            // With 500 rows already shown and a 20-row span, only 12 rows print and complete is
            // false.
            int bridgeRows = Math.min(rowCount, MAX_ROWS - shownRows);
            // footStart and footEnd are the outer ends of the bridge's segments; bodyStart and
            // bodyEnd resolve the flat body's run offsets through atRunOffset.
            StringBuilder row = new StringBuilder()
                    .append("bridge=").append(bridgePosition)
                    .append(";routeStart=").append(position(selectedCandidate.segments().getFirst().start()))
                    .append(";routeEnd=").append(position(selectedCandidate.segments().getLast().end()))
                    .append(";routeLength=").append(selectedCandidate.lengthBlocks())
                    .append(";segments=").append(bridge.firstSegmentOrdinal()).append("..")
                    .append(bridge.lastSegmentOrdinal())
                    .append(";evidence=").append(bridge.canonicalToken())
                    .append(";evidenceData=").append(bridge.evidence())
                    .append(";obstacle=").append(bridge.evidence().obstacle())
                    .append(";footStart=").append(position(selectedCandidate.segments()
                            .get(bridge.firstSegmentOrdinal()).start()))
                    .append(";footEnd=").append(position(selectedCandidate.segments()
                            .get(bridge.lastSegmentOrdinal()).end()))
                    .append(";bodyOffsets=").append(bridge.evidence().flatBodyFirstStation())
                    .append("..").append(bridge.evidence().flatBodyLastStation())
                    .append(";bodyStart=")
                    .append(atRunOffset(selectedCandidate, bridge, bridge.evidence().flatBodyFirstStation()))
                    .append(";bodyEnd=")
                    .append(atRunOffset(selectedCandidate, bridge, bridge.evidence().flatBodyLastStation()))
                    .append(";contextBlocks=")
                    .append(offsets[exactStart] - offsets[first]).append(',')
                    .append(offsets[endExclusive] - offsets[exactEndExclusive])
                    .append(";sourceRows=").append(first).append("..").append(endExclusive)
                    .append(";shownRows=").append(bridgeRows).append('/').append(rowCount)
                    .append(";complete=").append(bridgeRows == rowCount)
                    .append(";rows[");
            // Each row prints one station's geometry, cumulative distance, ground and the
            // original, final and reachable ranges, joined by '|'.
            for (int station = first; station < first + bridgeRows; station++) {
                if (station > first) row.append('|');
                HorizontalProfileStation source = stations.get(station);
                row.append(station).append(":xz=")
                        .append(source.x()).append(',').append(source.z())
                        .append(",run=").append(source.runFromPrevious())
                        .append(",distance=").append(offsets[station])
                        .append(",ground=").append(groundY[station])
                        .append(",original=").append(originalLeft[station]).append("..")
                        .append(originalRight[station]).append('/').append(originalKinds[station])
                        .append(",final=").append(finalLeft[station]).append("..")
                        .append(finalRight[station]).append('/').append(finalKinds[station])
                        .append(",reachable=").append(reachableLeft[station]).append("..")
                        .append(reachableRight[station])
                        .append(",flat=").append(replacementFloorY[station])
                        .append(",selected=").append(selectedFloorY[station]);
            }
            bridgeText.add(row.append(']').toString());
            shownRows += bridgeRows;
        }
        // Counts go in first, then each bridge text in shown order, so changing any text, their
        // order or a count changes the root.
        CanonicalSha256 digest = new CanonicalSha256("dtc-road:profiled-bridge-selection-diagnostic:v1")
                .put(selectedCandidate.id())
                .put(stationCount)
                .put(bridgeRuns.size())
                .put(bridgeText.size())
                .put(totalRows)
                .put(shownRows);
        bridgeText.forEach(digest::put);
        return new Snapshot(digest.finish(), bridgeRuns.size(), bridgeText.size(), totalRows, shownRows, bridgeText);
    }

    /**
     * Subtracts each bridge segment's length from the offset: a value landing on a join returns
     * that position, one inside a segment returns its index and remainder, one past the run
     * returns OUTSIDE_RUN. With lengths 4 and 3, offset 4 gives the first segment's end and offset
     * 5 gives remainder 1 of 3 in the second.
     */
    private static String atRunOffset(
            EngineeringCandidate candidate,
            BridgeRunEvidence bridge,
            int requestedOffset
    ) {
        long remaining = requestedOffset;
        for (int segmentIndex = bridge.firstSegmentOrdinal();
                segmentIndex <= bridge.lastSegmentOrdinal(); segmentIndex++) {
            RouteSegment segment = candidate.segments().get(segmentIndex);
            if (remaining == 0) return position(segment.start());
            if (remaining == segment.lengthBlocks()) return position(segment.end());
            if (remaining < segment.lengthBlocks()) {
                return "segment:" + segmentIndex + "+" + remaining + "/" + segment.lengthBlocks()
                        + "(" + position(segment.start()) + "->" + position(segment.end()) + ")";
            }
            remaining -= segment.lengthBlocks();
        }
        return "OUTSIDE_RUN";
    }

    /**
     * Lists the network roots, graph digest and up to MAX_FAILURE_ROUTES routes in iteration
     * order; orElseThrow throws NoSuchElementException for a listed route without a selected
     * candidate.
     */
    static String selectedBindings(EngineeredRoadNetwork network) {
        StringBuilder text = new StringBuilder()
                .append("engineering=").append(network.engineeringRoot())
                .append(";topology=").append(network.topologyRoot())
                .append(";graph=").append(network.graph().deterministicDigest())
                .append(";shown=").append(Math.min(MAX_FAILURE_ROUTES, network.routes().size()))
                .append('/').append(network.routes().size()).append(";routes[");
        int shown = 0;
        for (EngineeredRoute route : network.routes()) {
            if (shown >= MAX_FAILURE_ROUTES) break;
            // The post-increment both counts the route toward the cap and puts the separator
            // before every route but the first.
            if (shown++ > 0) text.append('|');
            text.append("edge=").append(route.edgeId())
                    .append(",candidate=").append(route.decision().selectedCandidate()
                            .orElseThrow().id())
                    .append(",decision=").append(route.decisionDigest());
        }
        return text.append(']').toString();
    }

    /**
     * Formats x,y,z with no spaces, as every position field above uses.
     */
    private static String position(RoadPosition value) {
        return value.x() + "," + value.y() + "," + value.z();
    }
}

/*
 * Validates a resolved road network and its buildings by collecting readable issue strings instead
 * of failing fast, then returns them with road metrics. Road cells are checked against the
 * candidate graph and for two-way links. Access segments are checked against the resolved cells
 * and the profile's road width. Each placement is checked against the asset list, the set of
 * accessed plots and the road cells. A report is valid when it has no issues.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.RoadModels.RoadProfile;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Checks a finalized road network against the candidate graph and the placed buildings. */
public final class RoadNetworkAudit {
    private RoadNetworkAudit() {
    }

    public static Report inspect(RoadGraph candidate, RoadGraph resolved, RoadNetworkPlan network,
                                 List<BuildingPlacement> placements, List<RuntimeBuildingAsset> assets,
                                 RoadProfile profile) {
        List<String> issues = new ArrayList<>();
        // Duplicate asset ids keep the first entry instead of making toMap throw.
        Map<String, RuntimeBuildingAsset> byId = assets.stream()
                .collect(Collectors.toMap(RuntimeBuildingAsset::id, Function.identity(), (first, second) -> first));
        for (GridPos cell : resolved.cells()) {
            if (!candidate.cells().contains(cell)) issues.add("road cell outside candidate graph: " + cell);
            for (CardinalDirection side : resolved.connections().get(cell)) {
                // A link counts only if the neighbour exists and links back: cell (0,0) linking
                // EAST needs (1,0) to hold WEST.
                Set<CardinalDirection> back = resolved.connections().get(cell.offset(side));
                if (back == null || !back.contains(side.opposite())) {
                    issues.add("one-way road link at " + cell + " " + side);
                }
            }
        }
        // Set equality: a class for a non-road cell and a road cell without a class both fail.
        if (!network.cellClasses().keySet().equals(resolved.cells())) {
            issues.add("road classes do not cover exactly the resolved cells");
        }
        // Counts segments, not plots: two segments for one plot count twice.
        int accesses = network.accessSegments().size();
        Set<String> accessedPlots = new HashSet<>();
        for (RoadNetworkPlan.AccessSegment access : network.accessSegments()) {
            accessedPlots.add(access.plotId());
            if (!resolved.cells().contains(access.roadCell())) {
                issues.add("access " + access.segmentId() + " starts off the road graph");
            }
            if (access.width() > profile.roadWidth()) {
                issues.add("access " + access.segmentId() + " is wider than the road");
            }
        }
        for (BuildingPlacement placement : placements) {
            if (!byId.containsKey(placement.buildingAssetId())) {
                issues.add("unknown building asset " + placement.buildingAssetId());
            }
            // A plot counts as served if any access segment names its id.
            if (!accessedPlots.contains(placement.plot().id())) {
                issues.add("plot " + placement.plot().id() + " has no access segment");
            }
            if (resolved.cells().contains(placement.plot().cell())) {
                issues.add("plot " + placement.plot().id() + " lies on a road cell");
            }
        }
        return new Report(issues, new Metrics(resolved.cells().size(), components(resolved), accesses,
                network.publicSegments().size()));
    }

    /**
     * Counts connected pieces by breadth-first search over links. A cell reached from an earlier
     * start is skipped, so each component is counted once. Links to cells outside the graph are
     * ignored.
     */
    private static int components(RoadGraph graph) {
        Set<GridPos> seen = new HashSet<>();
        int components = 0;
        for (GridPos start : graph.cells()) {
            if (!seen.add(start)) continue;
            components++;
            ArrayDeque<GridPos> queue = new ArrayDeque<>(List.of(start));
            while (!queue.isEmpty()) {
                GridPos current = queue.removeFirst();
                for (CardinalDirection side : graph.connections().get(current)) {
                    GridPos next = current.offset(side);
                    if (graph.cells().contains(next) && seen.add(next)) queue.addLast(next);
                }
            }
        }
        return components;
    }

    public record Report(List<String> issues, Metrics metrics) {
        public Report {
            // Copies the issues so the report cannot change after inspect returns.
            issues = List.copyOf(issues);
        }

        public boolean valid() {
            return issues.isEmpty();
        }
    }

    public record Metrics(int roadCells, int connectedComponents, int accessSegments, int publicSegments) {
    }
}

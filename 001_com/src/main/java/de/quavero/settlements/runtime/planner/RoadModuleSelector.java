/*
 * Turns a road graph into one placement per cell, in the graph's cell order. For each cell it
 * gathers every module and rotation pair whose rotated openings equal the cell's link set, then
 * makes a weight-proportional pick. The pick comes from a seed for that cell alone, so one cell's
 * choice never depends on another's.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.asset.RuntimeRoadAsset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Chooses one road module per road cell: a module of the profile, allowed in the settlement size,
 * whose openings turned by one of its rotations are exactly the cell's links. Among fitting
 * modules the choice is weighted and seeded per cell.
 */
public final class RoadModuleSelector {
    /**
     * Distinct salts keep the module-choice seed apart from the placement seed handed to each
     * RoadPlacement.
     */
    private static final long MODULE_SALT = 0x524f41444d4f444cL;
    private static final long PLACEMENT_SALT = 0x524f4144504c4143L;

    public List<RoadPlacement> select(RoadGraph graph, List<RuntimeRoadAsset> roads, String profileId,
                                      SettlementSize size, long seed) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(roads, "roads");
        Objects.requireNonNull(size, "size");
        // Sorting by id fixes the order of options, which the weighted walk below depends on.
        List<RuntimeRoadAsset> eligible = roads.stream()
                .filter(road -> road.roadProfile().equals(profileId) && road.allowedIn(size))
                .sorted(Comparator.comparing(RuntimeRoadAsset::id)).toList();
        List<RoadPlacement> placements = new ArrayList<>(graph.cells().size());
        for (GridPos cell : graph.cells()) {
            Set<CardinalDirection> links = graph.connections().get(cell);
            List<Option> options = new ArrayList<>();
            long totalWeight = 0L;
            for (RuntimeRoadAsset road : eligible) {
                for (QuarterRotation rotation : QuarterRotation.values()) {
                    // Equality, not containment: a module with an extra opening does not fit. A
                    // module whose two allowed rotations both match adds two options, each
                    // carrying its full weight.
                    if (road.allowedRotations().contains(rotation) && road.openingsAfter(rotation).equals(links)) {
                        options.add(new Option(road, rotation));
                        totalWeight += road.weight();
                    }
                }
            }
            if (options.isEmpty()) {
                throw new IllegalStateException("no " + profileId + " road module fits cell " + cell.x() + ","
                        + cell.z() + " with links " + links);
            }
            // floorMod maps the random long into [0, totalWeight); a total weight of zero makes it
            // throw ArithmeticException.
            long pick = Math.floorMod(new DeterministicRandom(
                    DeterministicRandom.forCell(seed, cell, MODULE_SALT)).nextLong(), totalWeight);
            Option chosen = options.getLast();
            // Walks the cumulative weights: with weights 3 and 1, picks 0 to 2 choose the first
            // option and pick 3 the second.
            for (Option option : options) {
                pick -= option.road().weight();
                if (pick < 0L) {
                    chosen = option;
                    break;
                }
            }
            placements.add(new RoadPlacement(chosen.road().id(), cell, chosen.rotation(),
                    DeterministicRandom.forCell(seed, cell, PLACEMENT_SALT)));
        }
        return List.copyOf(placements);
    }

    private record Option(RuntimeRoadAsset road, QuarterRotation rotation) {
    }
}

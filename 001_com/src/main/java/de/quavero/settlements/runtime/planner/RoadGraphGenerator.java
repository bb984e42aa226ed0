package de.quavero.settlements.runtime.planner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Grows a tree of streets from cell (0, 0): a street runs on straight most of the time and new
 * streets branch off existing cells. No four road cells may form a 2x2 block, so every street
 * keeps lots along it. The cell count lies within the rules' road-cell interval.
 */
public final class RoadGraphGenerator {
    private static final long GRAPH_SALT = 0x524f414447524150L;

    public RoadGraph generate(long seed, SettlementRules rules) {
        Objects.requireNonNull(rules, "rules");
        DeterministicRandom random = new DeterministicRandom(DeterministicRandom.derive(seed, GRAPH_SALT));
        int target = rules.minimumRoadCells()
                + random.nextInt(rules.maximumRoadCells() - rules.minimumRoadCells() + 1);
        CardinalDirection[] directions = CardinalDirection.values();
        LinkedHashMap<GridPos, EnumSet<CardinalDirection>> links = new LinkedHashMap<>();
        List<GridPos> cells = new ArrayList<>();
        GridPos head = new GridPos(0, 0);
        links.put(head, EnumSet.noneOf(CardinalDirection.class));
        cells.add(head);
        CardinalDirection heading = directions[random.nextInt(4)];
        int attempts = 0;
        while (cells.size() < target) {
            if (++attempts > target * 64) {
                throw new IllegalStateException("road graph growth stalled at " + cells.size() + "/" + target + " cells");
            }
            GridPos from = head;
            CardinalDirection direction = heading;
            if (random.nextInt(4) == 0) {
                from = cells.get(random.nextInt(cells.size()));
                direction = directions[random.nextInt(4)];
            }
            GridPos next = from.offset(direction);
            if (links.containsKey(next) || closesBlock(links.keySet(), next)) {
                // The street is blocked; the next one starts from a random road cell.
                head = cells.get(random.nextInt(cells.size()));
                heading = directions[random.nextInt(4)];
                continue;
            }
            links.get(from).add(direction);
            links.put(next, EnumSet.of(direction.opposite()));
            cells.add(next);
            head = next;
            heading = direction;
        }
        Map<GridPos, Set<CardinalDirection>> graph = new LinkedHashMap<>();
        links.forEach(graph::put);
        return new RoadGraph(graph);
    }

    private static boolean closesBlock(Set<GridPos> roads, GridPos cell) {
        for (int dx = -1; dx <= 0; dx++) {
            for (int dz = -1; dz <= 0; dz++) {
                int filled = 0;
                for (int x = 0; x <= 1; x++) {
                    for (int z = 0; z <= 1; z++) {
                        GridPos corner = new GridPos(cell.x() + dx + x, cell.z() + dz + z);
                        if (!corner.equals(cell) && roads.contains(corner)) filled++;
                    }
                }
                if (filled == 3) return true;
            }
        }
        return false;
    }
}

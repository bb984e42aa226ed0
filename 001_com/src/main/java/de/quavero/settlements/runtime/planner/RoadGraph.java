package de.quavero.settlements.runtime.planner;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Road cells of a settlement and, per cell, the directions in which it links to a neighbouring
 * road cell. Cells are kept in grid order, and the maps and sets are immutable copies.
 */
public record RoadGraph(Map<GridPos, Set<CardinalDirection>> connections) {
    public RoadGraph {
        Objects.requireNonNull(connections, "connections");
        LinkedHashMap<GridPos, Set<CardinalDirection>> sorted = new LinkedHashMap<>();
        connections.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            EnumSet<CardinalDirection> directions = EnumSet.noneOf(CardinalDirection.class);
            directions.addAll(Objects.requireNonNull(entry.getValue(), "directions"));
            sorted.put(Objects.requireNonNull(entry.getKey(), "cell"), Collections.unmodifiableSet(directions));
        });
        connections = Collections.unmodifiableMap(sorted);
    }

    public Set<GridPos> cells() {
        return connections.keySet();
    }
}

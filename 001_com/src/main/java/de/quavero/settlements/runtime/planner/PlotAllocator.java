package de.quavero.settlements.runtime.planner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/**
 * Lays out building lots on the free cells beside the road graph. Each plot faces one of its
 * road neighbours; which lots are kept and which road they face is decided by the seed.
 */
public final class PlotAllocator {
    private static final long PLOT_SALT = 0x504c4f54414c4c4fL;

    /** At most {@code count} plots, one per free cell next to a road. */
    public List<Plot> allocate(RoadGraph graph, int gridCellSize, int count, long seed) {
        List<Frontage> shuffled = shuffled(frontages(graph), seed);
        Set<GridPos> used = new HashSet<>();
        List<Frontage> selected = new ArrayList<>();
        for (Frontage frontage : shuffled) {
            if (selected.size() >= count) break;
            if (used.add(frontage.cell())) selected.add(frontage);
        }
        return plots(selected, gridCellSize, count);
    }

    /**
     * At most {@code count} candidate frontages: every free cell once first, then further
     * frontages of cells that touch more than one road, so an exact selection can choose the side.
     */
    public List<Plot> allocateExactCityCandidates(RoadGraph graph, int gridCellSize, int count, long seed) {
        List<Frontage> shuffled = shuffled(frontages(graph), seed);
        Set<GridPos> used = new HashSet<>();
        List<Frontage> selected = new ArrayList<>();
        List<Frontage> extra = new ArrayList<>();
        for (Frontage frontage : shuffled) {
            (used.add(frontage.cell()) ? selected : extra).add(frontage);
        }
        selected.addAll(extra);
        return plots(selected.subList(0, Math.min(count, selected.size())), gridCellSize, count);
    }

    private static List<Frontage> frontages(RoadGraph graph) {
        Objects.requireNonNull(graph, "graph");
        List<Frontage> result = new ArrayList<>();
        Set<GridPos> seen = new HashSet<>();
        for (GridPos road : graph.cells()) {
            for (CardinalDirection direction : CardinalDirection.values()) {
                GridPos cell = road.offset(direction);
                if (graph.cells().contains(cell) || !seen.add(cell)) continue;
                for (CardinalDirection toRoad : CardinalDirection.values()) {
                    if (graph.cells().contains(cell.offset(toRoad))) result.add(new Frontage(cell, toRoad));
                }
            }
        }
        result.sort(Comparator.comparing(Frontage::cell).thenComparing(Frontage::toRoad));
        return result;
    }

    private static List<Frontage> shuffled(List<Frontage> frontages, long seed) {
        List<Frontage> result = new ArrayList<>(frontages);
        DeterministicRandom random = new DeterministicRandom(DeterministicRandom.derive(seed, PLOT_SALT));
        for (int index = result.size() - 1; index > 0; index--) {
            int swap = random.nextInt(index + 1);
            result.set(swap, result.set(index, result.get(swap)));
        }
        return result;
    }

    private static List<Plot> plots(List<Frontage> selected, int gridCellSize, int count) {
        if (gridCellSize <= 0 || count < 0) {
            throw new IllegalArgumentException("plot allocation needs a positive grid size and a non-negative count");
        }
        List<Frontage> ordered = selected.stream()
                .sorted(Comparator.comparing(Frontage::cell).thenComparing(Frontage::toRoad)).toList();
        List<Plot> plots = new ArrayList<>(ordered.size());
        for (int index = 0; index < ordered.size(); index++) {
            Frontage frontage = ordered.get(index);
            plots.add(new Plot("plot_" + String.format(Locale.ROOT, "%03d", index), frontage.cell(),
                    frontage.toRoad(), gridCellSize, gridCellSize));
        }
        return List.copyOf(plots);
    }

    private record Frontage(GridPos cell, CardinalDirection toRoad) {
    }
}

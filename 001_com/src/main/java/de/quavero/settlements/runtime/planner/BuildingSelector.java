/*
 * Building selection front end that delegates each request to CityBuildingSelectionPolicy, or for
 * the frozen legacy variant to FrozenLegacyCityBuildingSelectionPolicy. Overloads taking a profile
 * id derive a road profile from the plot grid through compatibilityProfile, and the overload
 * without a road graph supplies an empty one. Package-private variants forward additional
 * arguments to the policy, among them a limit on exact selection work. Results are returned as
 * SelectionResult. Two exception types describe exact selection stopped by a work or memory limit,
 * whose outcome is unknown rather than unsatisfiable.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;

import java.util.List;
import java.util.Map;

public final class BuildingSelector {
    public SelectionResult select(List<Plot> plots, List<RuntimeBuildingAsset> assets, String profileId, SettlementRules rules, long seed) {
        // An empty road graph stands in when the caller has none.
        return select(new RoadGraph(Map.of()), plots, assets, compatibilityProfile(profileId, plots), rules, seed);
    }
    public SelectionResult select(RoadGraph roadGraph, List<Plot> plots, List<RuntimeBuildingAsset> assets, String profileId, SettlementRules rules, long seed) {
        return select(roadGraph, plots, assets, compatibilityProfile(profileId, plots), rules, seed);
    }
    public SelectionResult select(RoadGraph roadGraph, List<Plot> plots, List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile, SettlementRules rules, long seed) {
        return new CityBuildingSelectionPolicy().select(roadGraph, plots, assets, roadProfile, rules, seed);
    }

    SelectionResult selectExactC3Capital(RoadGraph roadGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, String profileId, SettlementRules rules, long seed) {
        return selectExactC3Capital(roadGraph, plots, assets,
                compatibilityProfile(profileId, plots), rules, seed);
    }

    SelectionResult selectExactC3Capital(RoadGraph roadGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long seed) {
        // Same as the public overload except for the added true argument to the policy.
        return new CityBuildingSelectionPolicy()
                .select(roadGraph, plots, assets, roadProfile, rules, seed, true);
    }

    SelectionResult selectExactLegacyCity(RoadGraph roadGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long seed) {
        return new CityBuildingSelectionPolicy().select(roadGraph, plots, assets, roadProfile,
                rules, seed, true, false);
    }

    SelectionResult selectFrozenLegacyCity(RoadGraph roadGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long seed) {
        // This variant alone uses the frozen policy; every other method constructs a new
        // CityBuildingSelectionPolicy per call.
        return new FrozenLegacyCityBuildingSelectionPolicy()
                .select(roadGraph, plots, assets, roadProfile, rules, seed);
    }

    SelectionResult selectExactC3Capital(RoadGraph roadGraph, List<Plot> plots,
            List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile roadProfile,
            SettlementRules rules, long seed, long maximumExactSelectionWork) {
        // The work limit is forwarded unchanged to the policy.
        return new CityBuildingSelectionPolicy().select(roadGraph, plots, assets, roadProfile, rules,
                seed, true, maximumExactSelectionWork);
    }

    private static RoadModels.RoadProfile compatibilityProfile(String profileId, List<Plot> plots) {
        if (profileId == null || profileId.isBlank()) throw new IllegalArgumentException("road profile id is required");
        // The first plot's width sets the grid size; with no plots it defaults to 16 and the loop
        // below checks nothing.
        int block = plots.isEmpty() ? 16 : plots.getFirst().widthBlocks();
        // Every plot must be square and match that size, otherwise no single profile could
        // describe them.
        for (Plot plot : plots) if (plot.widthBlocks() != block || plot.depthBlocks() != block) {
            throw new IllegalArgumentException("legacy selector plots must use one square grid size");
        }
        // Worked example for 16: back 8, remaining 8, left 4, right 4, then 1, 0, max(1, 2) = 2,
        // back 8; for 5: back 2, left 1, right 2, and 5/8 = 0 is raised to 1.
        int back = Math.max(1, block / 2);
        int remaining = block - back;
        int left = remaining / 2;
        return new RoadModels.RoadProfile(profileId, block, back, left, remaining - left, 1, 0, Math.max(1, block / 8), back);
    }
    /**
     * Both lists are copied into unmodifiable lists, and a result counts as valid only when no
     * guarantee is unmet.
     */
    public record SelectionResult(List<BuildingPlacement> placements, List<String> unmetGuarantees) { public SelectionResult { placements = List.copyOf(placements); unmetGuarantees = List.copyOf(unmetGuarantees); } public boolean valid() { return unmetGuarantees.isEmpty(); } }

    /**
     * Exact selection hit its work limit before finishing; the result is unknown,
     * not unsatisfiable. The reached depth and remaining feasible assets are kept
     * for diagnosis.
     */
    public static final class ExactSearchPerformanceBlocker extends IllegalStateException {
        private final long examinedWork;
        private final long maximumWork;
        private final int maximumDepth;
        private final int remainingFeasibleAssets;

        ExactSearchPerformanceBlocker(long examinedWork, long maximumWork) {
            // The short form records depth and remaining feasible assets as 0.
            this(examinedWork, maximumWork, 0, 0);
        }

        ExactSearchPerformanceBlocker(long examinedWork, long maximumWork,
                int maximumDepth, int remainingFeasibleAssets) {
            // E.g. 1200 work of 1000 at depth 7 with 3 assets left gives
            // "exact_building_selection_unknown_work_limit:1200/1000;depth=7;remaining_feasible=3".
            super("exact_building_selection_unknown_work_limit:"
                    + examinedWork + "/" + maximumWork
                    + ";depth=" + maximumDepth
                    + ";remaining_feasible=" + remainingFeasibleAssets);
            this.examinedWork = examinedWork;
            this.maximumWork = maximumWork;
            this.maximumDepth = maximumDepth;
            this.remainingFeasibleAssets = remainingFeasibleAssets;
        }

        public long examinedWork() { return examinedWork; }
        public long maximumWork() { return maximumWork; }
        public int maximumDepth() { return maximumDepth; }
        public int remainingFeasibleAssets() { return remainingFeasibleAssets; }
    }

    /**
     * Exact selection needed more memory than allowed; the result is unknown.
     */
    public static final class ExactSearchMemoryBlocker extends IllegalStateException {
        private final long requiredBytes;
        private final long maximumBytes;

        ExactSearchMemoryBlocker(long requiredBytes, long maximumBytes) {
            // The message has the form
            // "exact_building_selection_unknown_memory_limit:required/maximum", with both values
            // in bytes.
            super("exact_building_selection_unknown_memory_limit:"
                    + requiredBytes + "/" + maximumBytes);
            this.requiredBytes = requiredBytes;
            this.maximumBytes = maximumBytes;
        }

        public long requiredBytes() { return requiredBytes; }
        public long maximumBytes() { return maximumBytes; }
    }
}

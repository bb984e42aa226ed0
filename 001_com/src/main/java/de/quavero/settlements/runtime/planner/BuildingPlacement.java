package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry.QuarterRotation;

import java.util.Objects;
import java.util.Set;

/** A building asset placed on a plot; {@code occupiedCells} are the grid cells its lot covers. */
public record BuildingPlacement(String buildingAssetId, Plot plot, QuarterRotation rotation, boolean mirror,
                                long placementSeed, Set<GridPos> occupiedCells) {
    public BuildingPlacement {
        if (buildingAssetId == null || buildingAssetId.isBlank()) {
            throw new IllegalArgumentException("building asset id is required");
        }
        Objects.requireNonNull(plot, "plot");
        Objects.requireNonNull(rotation, "rotation");
        // Without a resolved lot a placement occupies its plot cell only.
        occupiedCells = occupiedCells == null || occupiedCells.isEmpty()
                ? Set.of(plot.cell()) : Set.copyOf(occupiedCells);
    }

    public BuildingPlacement(String buildingAssetId, Plot plot, QuarterRotation rotation, boolean mirror,
                             long placementSeed) {
        this(buildingAssetId, plot, rotation, mirror, placementSeed, Set.of());
    }
}

/*
 * A road module placed on one grid cell, with its rotation and its own placement seed;
 * construction rejects a blank asset id and a null cell or rotation.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.Geometry.QuarterRotation;

import java.util.Objects;

/** One road module placed on a road cell. */
public record RoadPlacement(String roadAssetId, GridPos cell, QuarterRotation rotation, long placementSeed) {
    public RoadPlacement {
        if (roadAssetId == null || roadAssetId.isBlank()) {
            throw new IllegalArgumentException("road asset id is required");
        }
        Objects.requireNonNull(cell, "cell");
        Objects.requireNonNull(rotation, "rotation");
    }
}

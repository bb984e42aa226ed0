/*
 * Turns an asset's local bounds into the world origin that fits it inside one grid cell. The two
 * roadAdjacentBuildingOrigin overloads differ only in how they get the bounds (a runtime asset, or
 * a definition plus a transform), and both then use roadAdjacent. centeredBuildingOrigin centres
 * on both axes, and minAlignedRoadOrigin puts the minimum corner on the cell corner. All
 * arithmetic uses exact operations, so overflow throws instead of wrapping.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Objects;

/**
 * Where an asset's target origin lies inside one grid cell. A road-adjacent building puts the front edge of its
 * transformed property on the cell edge that faces its road and is centred along that edge; a centred building
 * sits in the middle of the cell; a road module's transformed bounds start at the cell's minimum corner.
 * Centring rounds toward the minimum.
 */
public final class PlacementGeometry {
    private static final Geometry.BlockPosition ZERO = new Geometry.BlockPosition(0, 0, 0);

    private PlacementGeometry() {}

    public static Geometry.BlockPosition roadAdjacentBuildingOrigin(int cellMinX, int y, int cellMinZ, int gridCellSize,
                                                                    RuntimeBuildingAsset asset, BuildingPlacement placement,
                                                                    RoadModels.RoadProfile profile) {
        // profile is only null-checked here; the cell size comes from the explicit gridCellSize
        // argument.
        Objects.requireNonNull(profile, "road profile");
        // The bounds are resolved at origin (0, y, 0), so their x and z are offsets from the
        // origin, which roadAdjacent then shifts into the cell.
        Geometry.Bounds local = asset.resolvePropertyBounds(new Geometry.BlockPosition(0, y, 0),
                placement.rotation(), placement.mirror());
        return roadAdjacent(cellMinX, y, cellMinZ, gridCellSize, local, placement.plot().frontage());
    }

    public static Geometry.BlockPosition roadAdjacentBuildingOrigin(int cellMinX, int y, int cellMinZ, int gridCellSize,
                                                                    BuildingDefinition definition, AssetTransform transform,
                                                                    CardinalDirection frontage, RoadModels.RoadProfile profile) {
        Objects.requireNonNull(profile, "road profile");
        Geometry.Bounds local = CoordinateTransform.transformAround(definition.propertyBounds(), definition.origin(),
                new Geometry.BlockPosition(0, y, 0), transform);
        return roadAdjacent(cellMinX, y, cellMinZ, gridCellSize, local, frontage);
    }

    public static Geometry.BlockPosition centeredBuildingOrigin(int cellMinX, int y, int cellMinZ, int gridCellSize,
                                                                BuildingDefinition definition, AssetTransform transform) {
        Geometry.Bounds local = CoordinateTransform.transformAround(definition.propertyBounds(), definition.origin(),
                new Geometry.BlockPosition(0, y, 0), transform);
        return new Geometry.BlockPosition(centred(cellMinX, gridCellSize, local.min().x(), local.max().x()), y,
                centred(cellMinZ, gridCellSize, local.min().z(), local.max().z()));
    }

    /** Road parts are transformed around a zero local minimum. */
    public static Geometry.BlockPosition minAlignedRoadOrigin(int cellMinX, int y, int cellMinZ, RoadDefinition definition,
                                                              AssetTransform transform) {
        // Origin and target are both zero, so subtracting the transformed minimum from the cell
        // corner lands that minimum exactly on the corner.
        Geometry.Bounds local = CoordinateTransform.transformAround(definition.propertyBounds(), ZERO, ZERO, transform);
        return new Geometry.BlockPosition(Math.subtractExact(cellMinX, local.min().x()), y,
                Math.subtractExact(cellMinZ, local.min().z()));
    }

    private static Geometry.BlockPosition roadAdjacent(int cellMinX, int y, int cellMinZ, int cell, Geometry.Bounds local,
                                                       CardinalDirection frontage) {
        // A non-positive size is rejected before any arithmetic, because the cell maximum would
        // otherwise lie below its minimum.
        if (cell <= 0) throw new IllegalArgumentException("grid cell size must be positive");
        int cellMaxX = Math.addExact(cellMinX, cell - 1);
        int cellMaxZ = Math.addExact(cellMinZ, cell - 1);
        int x = centred(cellMinX, cell, local.min().x(), local.max().x());
        int z = centred(cellMinZ, cell, local.min().z(), local.max().z());
        // The frontage axis is pinned to the road-facing cell edge and the other axis is centred.
        // Example: a cell from x 0 to 15, local x from -2 to 4 and EAST frontage give origin x =
        // 15 - 4 = 11, which puts the property's max x on 15.
        return switch (frontage) {
            case NORTH -> new Geometry.BlockPosition(x, y, Math.subtractExact(cellMinZ, local.min().z()));
            case SOUTH -> new Geometry.BlockPosition(x, y, Math.subtractExact(cellMaxZ, local.max().z()));
            case WEST -> new Geometry.BlockPosition(Math.subtractExact(cellMinX, local.min().x()), y, z);
            case EAST -> new Geometry.BlockPosition(Math.subtractExact(cellMaxX, local.max().x()), y, z);
        };
    }

    /** The origin coordinate that centres [min, max] (relative to a zero origin) in the cell. */
    private static int centred(int cellMin, int cell, int min, int max) {
        // Example: cellMin 32, cell 16, local bounds -2 to 4: span 7 and floorDiv(9, 2) = 4 give
        // origin 38, so the bounds cover 36 to 42, with 4 spare blocks below and 5 above. A span
        // wider than the cell gives a negative spare that floorDiv rounds down.
        int span = Math.addExact(Math.subtractExact(max, min), 1);
        return Math.subtractExact(Math.addExact(cellMin, Math.floorDiv(cell - span, 2)), min);
    }
}

/*
 * Computes how far each building steps back from its road so that its property bounds clear those
 * of the buildings already placed. Placements are visited in plot-id order. Each starts at the
 * road-adjacent origin and retreats one block at a time, up to cell size minus one. Its final
 * bounds, retreated or not, join the placed list that later plots are tested against.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Frontage retreats: a building whose property at the road-adjacent origin would overlap the property of a
 * building placed before it (plots in id order) moves back from its road, one block at a time, until it is clear,
 * but never by a whole grid cell. Plots that need no retreat have no entry.
 */
public final class BuildingPlacementLayout {
    private BuildingPlacementLayout() {}

    public static Map<String, Integer> frontageRetreats(List<BuildingPlacement> placements, List<RuntimeBuildingAsset> assets,
                                                        RoadModels.RoadProfile profile) {
        Map<String, RuntimeBuildingAsset> byId = new HashMap<>();
        for (RuntimeBuildingAsset asset : assets) byId.put(asset.id(), asset);
        int cell = profile.gridCellSize();
        Map<String, Integer> retreats = new LinkedHashMap<>();
        List<Geometry.Bounds> placed = new ArrayList<>();
        // Sorting by plot id makes the result independent of the input list order.
        for (BuildingPlacement placement : placements.stream()
                .sorted(Comparator.comparing(placement -> placement.plot().id())).toList()) {
            RuntimeBuildingAsset asset = byId.get(placement.buildingAssetId());
            if (asset == null) throw new IllegalArgumentException("unknown building asset " + placement.buildingAssetId());
            Geometry.BlockPosition base = PlacementGeometry.roadAdjacentBuildingOrigin(
                    Math.multiplyExact(placement.plot().cell().x(), cell), 0,
                    Math.multiplyExact(placement.plot().cell().z(), cell), cell, asset, placement, profile);
            int retreat = 0;
            Geometry.Bounds bounds = asset.resolvePropertyBounds(base, placement.rotation(), placement.mirror());
            // Example: with a 16-block cell the loop tries retreats 1 to 15 at most, and stops at
            // the first that clears every earlier building.
            while (retreat < cell - 1 && overlapsAny(bounds, placed)) {
                retreat++;
                bounds = asset.resolvePropertyBounds(retreat(base, placement.plot().frontage(), retreat),
                        placement.rotation(), placement.mirror());
            }
            // If even the largest retreat still overlaps, the building returns to its unretreated
            // bounds and gets no entry. Those bounds still join the placed list.
            if (overlapsAny(bounds, placed)) {
                retreat = 0;
                bounds = asset.resolvePropertyBounds(base, placement.rotation(), placement.mirror());
            }
            if (retreat > 0) retreats.put(placement.plot().id(), retreat);
            placed.add(bounds);
        }
        return retreats;
    }

    /** Moves the origin away from the road on the frontage side. */
    public static Geometry.BlockPosition retreat(Geometry.BlockPosition origin, CardinalDirection frontage, int distance) {
        if (distance < 0) throw new IllegalArgumentException("frontage retreat must not be negative");
        // The origin moves against the frontage step: with stepZ -1 and a distance of 3, z grows
        // by 3 and x is unchanged.
        return new Geometry.BlockPosition(
                Math.subtractExact(origin.x(), Math.multiplyExact(frontage.stepX(), distance)), origin.y(),
                Math.subtractExact(origin.z(), Math.multiplyExact(frontage.stepZ(), distance)));
    }

    private static boolean overlapsAny(Geometry.Bounds bounds, List<Geometry.Bounds> others) {
        for (Geometry.Bounds other : others) {
            // Bounds are inclusive at both ends, so boxes that share an edge block count as
            // overlapping; y is not compared.
            if (bounds.min().x() <= other.max().x() && other.min().x() <= bounds.max().x()
                    && bounds.min().z() <= other.max().z() && other.min().z() <= bounds.max().z()) return true;
        }
        return false;
    }
}

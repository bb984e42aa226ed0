/*
 * Works out which grid cells a building placement claims, and checks a whole layout against the
 * lot rules. resolve takes the road-adjacent origin from PlacementGeometry, resolves the property
 * bounds there, and turns them into the covered cells plus the plot cell. validatePlacements
 * checks asset ids, plot reuse, rotation and mirroring. It then runs requireLot on each
 * placement's own occupiedCells and records every cell in one claim map, so a second claimant
 * fails. Every rule failure is an IllegalArgumentException.
 */
package de.quavero.settlements.runtime.worldgen;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.Plot;
import de.quavero.settlements.runtime.planner.RoadGraph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The grid cells a placed building claims: every cell its transformed property bounds cover at the road-adjacent
 * origin. A lot must hold its plot cell, claim no road cell and share no cell with another lot.
 */
public final class BuildingLotOccupancy {
    private BuildingLotOccupancy() {}

    /**
     * The compact constructor copies occupiedCells into an unmodifiable set, so the TreeSet order
     * from resolve is not kept.
     */
    public record Resolved(Geometry.BlockPosition targetOrigin, Geometry.Bounds propertyBounds, Set<GridPos> occupiedCells) {
        public Resolved {
            occupiedCells = Set.copyOf(occupiedCells);
        }
    }

    public static Resolved resolve(RuntimeBuildingAsset asset, Plot plot, Geometry.QuarterRotation rotation, boolean mirror,
                                   RoadGraph graph, RoadModels.RoadProfile profile) {
        // Wraps the arguments in a BuildingPlacement built from the asset's own id, with 0L as the
        // last argument, so the id check in the other overload always passes.
        return resolve(asset, new BuildingPlacement(asset.id(), plot, rotation, mirror, 0L), graph, profile);
    }

    public static Resolved resolve(RuntimeBuildingAsset asset, BuildingPlacement placement, RoadGraph graph,
                                   RoadModels.RoadProfile profile) {
        Objects.requireNonNull(graph, "road graph");
        // A placement paired with the wrong asset would resolve foreign bounds and claim the wrong
        // cells, so it is rejected.
        if (!asset.id().equals(placement.buildingAssetId())) {
            throw new IllegalArgumentException("placement " + placement.plot().id() + " is not for asset " + asset.id());
        }
        int cell = profile.gridCellSize();
        GridPos plotCell = placement.plot().cell();
        // The cell's minimum block corner is the plot cell times the cell size. multiplyExact
        // makes a far-out cell throw instead of wrapping. Example: cell (3, -2) with size 16 gives
        // corner (48, -32).
        Geometry.BlockPosition origin = PlacementGeometry.roadAdjacentBuildingOrigin(
                Math.multiplyExact(plotCell.x(), cell), 0, Math.multiplyExact(plotCell.z(), cell), cell,
                asset, placement, profile);
        Geometry.Bounds property = asset.resolvePropertyBounds(origin, placement.rotation(), placement.mirror());
        Set<GridPos> cells = new TreeSet<>();
        // floorDiv keeps negative coordinates in the right cell: with size 16, x from -5 to 20
        // covers cells -1 to 1, where plain division would start at 0.
        for (int x = Math.floorDiv(property.min().x(), cell); x <= Math.floorDiv(property.max().x(), cell); x++) {
            for (int z = Math.floorDiv(property.min().z(), cell); z <= Math.floorDiv(property.max().z(), cell); z++) {
                cells.add(new GridPos(x, z));
            }
        }
        // The plot cell is added even when the bounds miss it, so requireLot's own-cell check
        // holds for every set resolve returns.
        cells.add(plotCell);
        return new Resolved(origin, property, cells);
    }

    public static void validatePlacements(List<BuildingPlacement> placements, List<RuntimeBuildingAsset> assets,
                                          RoadGraph graph, RoadModels.RoadProfile profile) {
        validatePlacements(placements, assets, graph, profile, 1);
    }

    /** The grid cell must be at least {@code minimumPlotSpacing} blocks wide. */
    public static void validatePlacements(List<BuildingPlacement> placements, List<RuntimeBuildingAsset> assets,
                                          RoadGraph graph, RoadModels.RoadProfile profile, int minimumPlotSpacing) {
        Objects.requireNonNull(profile, "road profile");
        // max(1, …) stops a zero or negative spacing from letting a non-positive cell size
        // through.
        if (profile.gridCellSize() < Math.max(1, minimumPlotSpacing)) {
            throw new IllegalArgumentException("grid cell size " + profile.gridCellSize()
                    + " is below the plot spacing " + minimumPlotSpacing);
        }
        Map<String, RuntimeBuildingAsset> byId = new HashMap<>();
        // If two assets share an id, the later one replaces the earlier.
        for (RuntimeBuildingAsset asset : assets) byId.put(asset.id(), asset);
        Map<GridPos, String> claimed = new HashMap<>();
        Set<String> plotIds = new TreeSet<>();
        for (BuildingPlacement placement : placements) {
            RuntimeBuildingAsset asset = byId.get(placement.buildingAssetId());
            if (asset == null) throw new IllegalArgumentException("unknown building asset " + placement.buildingAssetId());
            // add returns false on a repeat, so a plot id used twice fails before its cells are
            // checked.
            if (!plotIds.add(placement.plot().id())) {
                throw new IllegalArgumentException("plot " + placement.plot().id() + " is used twice");
            }
            // && binds tighter than ||, so this fails on a rotation the asset does not allow, or
            // on mirroring an asset that forbids it.
            if (!asset.allowedRotations().contains(placement.rotation()) || placement.mirror() && !asset.allowMirror()) {
                throw new IllegalArgumentException(asset.id() + " does not allow rotation " + placement.rotation()
                        + (placement.mirror() ? " mirrored" : ""));
            }
            requireLot(placement, placement.occupiedCells(), graph);
            for (GridPos cell : placement.occupiedCells()) {
                // putIfAbsent returns the earlier claimant, so the first plot to reach a cell
                // keeps it and a later one fails, with both plots named.
                String other = claimed.putIfAbsent(cell, placement.plot().id());
                if (other != null) {
                    throw new IllegalArgumentException("plots " + other + " and " + placement.plot().id()
                            + " both claim cell " + cell);
                }
            }
        }
    }

    private static void requireLot(BuildingPlacement placement, Set<GridPos> cells, RoadGraph graph) {
        Plot plot = placement.plot();
        if (!cells.contains(plot.cell())) {
            throw new IllegalArgumentException("plot " + plot.id() + " does not claim its own cell");
        }
        for (GridPos cell : cells) {
            // A cell counts as a road cell when the graph has a connections entry for it.
            if (graph.connections().containsKey(cell)) {
                throw new IllegalArgumentException("plot " + plot.id() + " claims road cell " + cell);
            }
        }
    }
}

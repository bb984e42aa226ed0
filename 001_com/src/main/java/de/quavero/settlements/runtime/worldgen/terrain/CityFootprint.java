/*
 * Builds the flat XZ claim of a planned settlement as named rectangles, each tagged with its kind
 * and with the grid cell whose height it should take. build walks the road cells, then the
 * building placements, then the access segments, appending to one region list, and finally
 * encloses all regions in the overall bounds. Road regions are cut from a centred band across each
 * cell, and lots come from transformed asset bounds. Access rectangles are copied from the road
 * network and tied to their road and lot cells through AccessHeightLink.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.RoadPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;
import de.quavero.settlements.runtime.worldgen.BuildingPlacementLayout;
import de.quavero.settlements.runtime.worldgen.PlacementGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Immutable XZ footprint of the runtime city.
 *
 * <ul>
 *   <li>roads claim the complete public width: roadway plus both sidewalks;</li>
 *   <li>lots claim the property and building bounds and are validated over full columns;</li>
 *   <li>POIs add the mission bounds that reach outside their lot.</li>
 * </ul>
 */
public record CityFootprint(
        List<CityFootprint.RegionSpec> regions,
        TerrainRegion.Rect bounds,
        int gridCellSize,
        List<CityFootprint.AccessHeightLink> accessHeightLinks) {

    public CityFootprint {
        // List.copyOf throws on a null list or null element and leaves the regions unmodifiable.
        var copied = List.copyOf(regions);
        if (copied.isEmpty()) throw new IllegalArgumentException("city footprint is empty");
        Objects.requireNonNull(bounds, "bounds");
        if (gridCellSize <= 0) throw new IllegalArgumentException("grid cell size must be positive");
        regions = copied;
        // Links are sorted by segment id so the record's content does not depend on the order
        // segments were planned in; null means no links.
        accessHeightLinks = accessHeightLinks == null ? List.of()
                : accessHeightLinks.stream().sorted(Comparator.comparing(AccessHeightLink::segmentId)).toList();
    }

    public CityFootprint(List<RegionSpec> regions, TerrainRegion.Rect bounds, int gridCellSize) {
        this(regions, bounds, gridCellSize, List.of());
    }

    public static CityFootprint build(SettlementPlan plan, RuntimeAssetCatalog.Snapshot snapshot, int lotSize) {
        if (lotSize <= 0) throw new IllegalArgumentException("legacy lot size must be positive");
        var regions = new ArrayList<RegionSpec>();
        int cell = plan.gridCellSize();
        RoadModels.RoadProfile road = snapshot.roadProfiles().get(plan.roadProfile());
        if (road == null) throw new IllegalStateException("missing road profile " + plan.roadProfile());
        // Placements are validated against the road profile before any geometry is computed, so an
        // invalid layout fails before any region is built.
        BuildingLotOccupancy.validatePlacements(
                plan.buildings(), snapshot.plannerBuildings(), plan.roadGraph(), road, plan.materializedLayoutVersion());
        // Total public width of roadway and both sidewalks; addExact throws rather than wrapping
        // on overflow.
        int roadthrough = Math.addExact(road.roadWidth(),
                Math.addExact(road.sidewalkWidthLeft(), road.sidewalkWidthRight()));
        // Centres that width in the cell, with the smaller half of the leftover first: cell 16 and
        // widths 7+2+2 give roadthrough 11, roadStart 2 and roadEnd 12, leaving 2 blocks before
        // and 3 after.
        int roadStart = (cell - roadthrough) / 2;
        int roadEnd = roadStart + roadthrough - 1;
        var frontageRetreats = BuildingPlacementLayout.frontageRetreats(
                plan.buildings(), snapshot.plannerBuildings(), road);
        for (RoadPlacement roadCell : plan.roads()) {
            int originX = Math.multiplyExact(roadCell.cell().x(), cell);
            int originZ = Math.multiplyExact(roadCell.cell().z(), cell);
            var exits = plan.roadGraph().connections().get(roadCell.cell());
            // A cell without connections still claims the centre square of the band, with the id
            // suffix center.
            if (exits == null || exits.isEmpty()) {
                regions.add(roadRegion(roadCell.cell(), "center",
                        originX + roadStart, originZ + roadStart, originX + roadEnd, originZ + roadEnd));
                continue;
            }
            for (CardinalDirection direction : exits) {
                // Each exit covers the centre square plus the arm out to that cell edge: with cell
                // 16 and band 2..12, NORTH spans z 0..12 and EAST spans x 2..15. Several exits of
                // one cell overlap in the centre square.
                var bounds = switch (direction) {
                    case NORTH -> new TerrainRegion.Rect(originX + roadStart, originZ, originX + roadEnd, originZ + roadEnd);
                    case EAST -> new TerrainRegion.Rect(originX + roadStart, originZ + roadStart, originX + cell - 1, originZ + roadEnd);
                    case SOUTH -> new TerrainRegion.Rect(originX + roadStart, originZ + roadStart, originX + roadEnd, originZ + cell - 1);
                    case WEST -> new TerrainRegion.Rect(originX, originZ + roadStart, originX + roadEnd, originZ + roadEnd);
                };
                regions.add(new RegionSpec("road:" + roadCell.cell().x() + ":" + roadCell.cell().z()
                        + ":" + direction.name().toLowerCase(Locale.ROOT),
                        TerrainRegion.Kind.ROAD, bounds, roadCell.cell(), false));
            }
        }
        for (BuildingPlacement placement : plan.buildings()) {
            BuildingDefinition definition = snapshot.buildingDefinitions().get(placement.buildingAssetId());
            if (definition == null) throw new IllegalStateException("missing building definition " + placement.buildingAssetId());
            var transform = new AssetTransform(placement.rotation(), placement.mirror());
            int originX = Math.multiplyExact(placement.plot().cell().x(), cell);
            int originZ = Math.multiplyExact(placement.plot().cell().z(), cell);
            // Y is passed as 0 because only the X and Z of the origin are used for the footprint.
            Geometry.BlockPosition origin = PlacementGeometry.roadAdjacentBuildingOrigin(
                    originX, 0, originZ, cell, definition, transform, placement.plot().frontage(), road);
            // Shifts the origin by the retreat computed for the plot's frontage; plots without an
            // entry are not moved.
            origin = BuildingPlacementLayout.retreat(
                    origin, placement.plot().frontage(),
                    frontageRetreats.getOrDefault(placement.plot().id(), 0));
            // The lot covers the smallest rectangle around both property and building bounds, so a
            // building that overhangs its property is still claimed.
            var gated = enclosing(
                    rect(CoordinateTransform.transformAround(
                            definition.propertyBounds(), definition.origin(), origin, transform)),
                    rect(CoordinateTransform.transformAround(
                            definition.bounds(), definition.origin(), origin, transform)));
            regions.add(new RegionSpec("lot:" + placement.plot().id(),
                    TerrainRegion.Kind.LOT, gated, placement.plot().cell(), true));
            var mission = rect(CoordinateTransform.transformAround(
                    definition.missionBounds(), definition.origin(), origin, transform));
            // A POI region is added only when a corner of the mission rectangle falls outside the
            // lot rectangle; both are axis-aligned, so the two opposite corners decide whether it
            // lies fully inside.
            if (!gated.contains(mission.minX(), mission.minZ()) || !gated.contains(mission.maxX(), mission.maxZ())) {
                regions.add(new RegionSpec("poi:" + placement.plot().id(),
                        TerrainRegion.Kind.POI, mission, placement.plot().cell(), false));
            }
        }
        // Access regions are appended before the bounds are computed so the footprint bounds
        // include them.
        var accessHeightLinks = addAccessRegions(plan, regions);
        var footprintBounds = TerrainRegion.Rect.enclosing(regions.stream().map(RegionSpec::bounds).toList());
        return new CityFootprint(regions, footprintBounds, cell, accessHeightLinks);
    }

    /**
     * Adds the access connectors of the road network as public road regions and links each
     * segment's road cell to the cell of the lot that owns it.
     */
    static List<AccessHeightLink> addAccessRegions(
            SettlementPlan plan, List<RegionSpec> regions) {
        // Appends to the caller's list in place; the returned links are the only other result.
        var network = plan.roadNetwork();
        // With no access segments the method returns at once, before the plot map is built.
        if (network.accessSegments().isEmpty()) return List.of();
        var roadCells = plan.roadGraph().cells();
        var placementsByPlot = new HashMap<String, BuildingPlacement>();
        for (BuildingPlacement placement : plan.buildings()) {
            // One placement per plot id lets each segment's plot resolve to exactly one owner; a
            // second placement for the same id fails.
            if (placementsByPlot.put(placement.plot().id(), placement) != null) {
                throw new IllegalStateException(
                        "duplicate building placement for plot " + placement.plot().id());
            }
        }
        var links = new ArrayList<AccessHeightLink>(network.accessSegments().size());
        // Each segment is checked in turn: its road cell must be a public road cell, its plot must
        // have a placement, that placement must hold the same asset, and its lot cell must be one
        // of the placement's occupied cells. The first failed check throws and stops the whole
        // build.
        for (RoadNetworkPlan.AccessSegment segment : network.accessSegments()) {
            if (!roadCells.contains(segment.roadCell())) {
                throw new IllegalStateException("access " + segment.segmentId()
                        + " references missing public road cell " + segment.roadCell());
            }
            var placement = placementsByPlot.get(segment.plotId());
            if (placement == null) {
                throw new IllegalStateException("access " + segment.segmentId()
                        + " references missing building plot " + segment.plotId());
            }
            if (!placement.buildingAssetId().equals(segment.buildingAssetId())) {
                throw new IllegalStateException("access " + segment.segmentId()
                        + " asset " + segment.buildingAssetId()
                        + " does not own plot " + segment.plotId());
            }
            if (!placement.occupiedCells().contains(segment.lotCell())) {
                throw new IllegalStateException("access " + segment.segmentId()
                        + " references lot cell " + segment.lotCell()
                        + " outside its owning plot " + segment.plotId());
            }
            // Each surface rectangle becomes its own ROAD region with id access:segment:index and
            // takes its height from the road cell, not the lot.
            for (int i = 0; i < segment.surfaceRectangles().size(); i++) {
                RoadNetworkPlan.BlockRect surface = segment.surfaceRectangles().get(i);
                regions.add(new RegionSpec("access:" + segment.segmentId() + ":" + i,
                        TerrainRegion.Kind.ROAD,
                        new TerrainRegion.Rect(surface.minX(), surface.minZ(), surface.maxX(), surface.maxZ()),
                        segment.roadCell(), false));
            }
            // The link's lot cell is the plot's own cell, not segment.lotCell, which was only
            // checked for membership in the plot.
            links.add(new AccessHeightLink(
                    segment.segmentId(), segment.roadCell(), placement.plot().cell()));
        }
        return List.copyOf(links);
    }

    private static RegionSpec roadRegion(
            GridPos cell, String variant, int minX, int minZ, int maxX, int maxZ) {
        return new RegionSpec("road:" + cell.x() + ":" + cell.z() + ":" + variant,
                TerrainRegion.Kind.ROAD, new TerrainRegion.Rect(minX, minZ, maxX, maxZ), cell, false);
    }

    /**
     * Drops Y and keeps only the XZ extent of the bounds.
     */
    private static TerrainRegion.Rect rect(Geometry.Bounds bounds) {
        return new TerrainRegion.Rect(bounds.min().x(), bounds.min().z(), bounds.max().x(), bounds.max().z());
    }

    private static TerrainRegion.Rect enclosing(TerrainRegion.Rect first, TerrainRegion.Rect second) {
        return new TerrainRegion.Rect(Math.min(first.minX(), second.minX()), Math.min(first.minZ(), second.minZ()),
                Math.max(first.maxX(), second.maxX()), Math.max(first.maxZ(), second.maxZ()));
    }

    /** Carries the grid cell that supplies each generated rectangle's target height. */
    public record RegionSpec(
            String id,
            TerrainRegion.Kind kind,
            TerrainRegion.Rect bounds,
            GridPos heightCell,
            boolean fullColumnValidation) {}

    /** Links one access segment to its public road cell and the cell of its owning lot. */
    public record AccessHeightLink(String segmentId, GridPos roadCell, GridPos lotCell) {
        /**
         * Blank or null ids are rejected, which also keeps the segment-id sort in the
         * CityFootprint constructor free of null keys.
         */
        public AccessHeightLink {
            if (segmentId == null || segmentId.isBlank()) {
                throw new IllegalArgumentException("access height link needs a segment id");
            }
            Objects.requireNonNull(roadCell, "roadCell");
            Objects.requireNonNull(lotCell, "lotCell");
        }
    }
}

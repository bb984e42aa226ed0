/*
 * Plans a settlement's public road network and the access corridors that join each building to it,
 * with results fixed by the seed and the inputs alone. plan validates the candidate graph and the
 * placements, then sorts placements by plot id and resolves each asset's connectors to road cells,
 * which become pins. It picks an entrance from the seed, grows a connected cell set by routing
 * each sorted pin to the network built so far, and trims the candidate graph to that set. Access
 * corridors are then computed and checked against neighbouring properties. Finally a route exit is
 * chosen, the shortest entrance-to-exit path is marked MAIN, and dead ends get endpoint roles.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.BuildingCategory;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.RoadModels;
import de.quavero.settlements.runtime.asset.RuntimeBuildingAsset;
import de.quavero.settlements.runtime.worldgen.BuildingLotOccupancy;
import de.quavero.settlements.runtime.worldgen.BuildingPlacementLayout;
import de.quavero.settlements.runtime.worldgen.PlacementGeometry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.stream.Collectors;

/** Deterministically plans the public road network and the access segments of building assets. */
public final class RoadNetworkPlanner {
    /**
     * Mixed with the seed in selectCandidateEntrance, so the entrance choice depends only on the
     * seed and the candidate list.
     */
    private static final long ENTRANCE_SALT = 4994021749060158277L;

    /**
     * Convenience overload that plans with preserveDefaultPlots off.
     */
    public PlanningResult plan(long seed, RoadGraph candidateGraph, List<BuildingPlacement> buildings,
        List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile profile) {
        return plan(seed, candidateGraph, buildings, assets, profile, false);
    }

    /** Builds the final access plan after placements and roads are known. */
    public PlanningResult plan(long seed, RoadGraph candidateGraph, List<BuildingPlacement> buildings,
        List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile profile, boolean preserveDefaultPlots) {
        // Delegates with a minimum plot spacing of 8, which is passed on to
        // BuildingLotOccupancy.validatePlacements.
        return plan(seed, candidateGraph, buildings, assets, profile, preserveDefaultPlots, 8);
    }

    /**
     * Fails fast on null arguments, an empty candidate graph, a graph with one-way or disconnected
     * edges, invalid placements, and duplicate asset ids, before any planning state is built.
     */
    PlanningResult plan(long seed, RoadGraph candidateGraph, List<BuildingPlacement> buildings,
        List<RuntimeBuildingAsset> assets, RoadModels.RoadProfile profile, boolean preserveDefaultPlots,
        int minimumPlotSpacing) {
        Objects.requireNonNull(candidateGraph, "candidateGraph");
        Objects.requireNonNull(buildings, "buildings");
        Objects.requireNonNull(assets, "assets");
        Objects.requireNonNull(profile, "profile");
        // The emptiness check also guards the min/max lookups in validateReciprocalConnected and
        // selectCandidateEntrance, which would otherwise throw NoSuchElementException.
        if (candidateGraph.cells().isEmpty()) throw new IllegalArgumentException("candidate road graph is empty");
        validateReciprocalConnected(candidateGraph);
        BuildingLotOccupancy.validatePlacements(buildings, assets, candidateGraph, profile, minimumPlotSpacing);
        Map<String, RuntimeBuildingAsset> assetById = new HashMap<>();
        // HashMap.put returns the previous value, so a non-null result means two assets share an
        // id.
        for (RuntimeBuildingAsset asset : assets)
            if (assetById.put(asset.id(), asset) != null) throw new IllegalArgumentException("duplicate building planner asset: " + asset.id());
        // Sorting by plot id makes the assignment order, and therefore the access segment ids,
        // independent of the input list order.
        List<BuildingPlacement> ordered = buildings.stream()
            .sorted(Comparator.comparing(building -> building.plot().id())).toList();
        // Per-plot retreats along the frontage; plots without an entry use 0, the same default
        // validateAccessClearance uses, so connector positions and property bounds are built from
        // the same origin.
        Map<String, Integer> frontageRetreats = BuildingPlacementLayout.frontageRetreats(ordered, assets, profile);
        List<ConnectorAssignment> assignments = new ArrayList<>();
        LinkedHashSet<GridPos> pins = new LinkedHashSet<>();
        for (BuildingPlacement placement : ordered) {
            RuntimeBuildingAsset asset = assetById.get(placement.buildingAssetId());
            if (asset == null) throw new IllegalStateException("missing building planner asset " + placement.buildingAssetId());
            List<ResolvedConnector> connectors = resolveConnectors(asset, placement, profile,
                frontageRetreats.getOrDefault(placement.plot().id(), 0));
            // Connector 0 is the primary one: its road cell is simply the cell next to the plot on
            // its frontage side. Any further connectors search the candidate graph for an aligned
            // corridor and fail if none exists.
            for (int index = 0; index < connectors.size(); index++) {
                ResolvedConnector connector = connectors.get(index);
                GridPos roadCell = index == 0
                    ? placement.plot().cell().offset(placement.plot().frontage())
                    : roadCellForConnector(candidateGraph, connector.position(), connector.side(), profile)
                        .orElseThrow(() -> new IllegalStateException("connector " + connector.connectorId()
                            + " of " + asset.id() + " has no aligned public-road corridor"));
                // Both branches must land on a candidate cell, since only candidate cells can
                // become part of the final network.
                if (!candidateGraph.cells().contains(roadCell))
                    throw new IllegalStateException("plot " + placement.plot().id()
                        + " has no candidate public-road cell at " + roadCell);
                assignments.add(new ConnectorAssignment(placement, asset, connector, roadCell, index == 0));
                // A LinkedHashSet collapses connectors that share a road cell into a single pin,
                // so each cell is routed only once.
                pins.add(roadCell);
            }
        }
        GridPos entrance = selectCandidateEntrance(candidateGraph, seed, ordered, preserveDefaultPlots);
        LinkedHashSet<GridPos> connected = new LinkedHashSet<>();
        connected.add(entrance);
        // Expansion budget for each pin search, with a floor for tiny graphs; for example, 10
        // candidate cells give max(64, 160) = 160 pops.
        int searchBound = Math.max(64, candidateGraph.cells().size() * 16);
        // Pins are routed in sorted order, and each route's cells join the connected set, so later
        // pins may stop at roads laid for earlier ones. A different order could produce a
        // different network.
        for (GridPos pin : pins.stream().sorted().toList())
            connected.addAll(routeToNetwork(candidateGraph, pin, connected, searchBound).cells());
        RoadGraph graph = inducedGraph(candidateGraph, connected);
        validateReciprocalConnected(graph);
        List<RoadNetworkPlan.AccessSegment> accessSegments = new ArrayList<>();
        int accessIndex = 0;
        // accessIndex runs over all assignments in plot-id order, giving ids access_0000,
        // access_0001 and so on across the whole plan.
        for (ConnectorAssignment assignment : assignments)
            accessSegments.add(accessSegment(accessIndex++, assignment, graph, profile));
        validateAccessClearance(ordered, assetById, profile, frontageRetreats, accessSegments);
        // The exit is chosen so that the main path passes through as many trader road cells as
        // possible.
        GridPos deterministicExit = selectRouteExit(graph, entrance, accessSegments.stream()
            .filter(segment -> segment.terminalRoles()
                .contains(RoadNetworkPlan.TerminalRole.TRADER))
            .map(RoadNetworkPlan.AccessSegment::roadCell).collect(Collectors.toUnmodifiableSet()));
        List<GridPos> mainPath = shortestPath(graph, entrance, deterministicExit);
        LinkedHashSet<GridPos> mainRoad = new LinkedHashSet<>(mainPath);
        Map<GridPos, RoadNetworkPlan.EndpointRole> endpoints = new LinkedHashMap<>();
        // Cells with at most one connection are endpoints. In sorted order, the entrance becomes
        // CITY_ENTRANCE, the exit TRADE_ROUTE_EXIT (only when it differs from the entrance), and
        // every other dead end TURNAROUND.
        for (GridPos cell : graph.cells().stream().sorted().toList()) {
            if (graph.connections().getOrDefault(cell, Set.of()).size() > 1) continue;
            if (cell.equals(entrance)) endpoints.put(cell, RoadNetworkPlan.EndpointRole.CITY_ENTRANCE);
            else if (!deterministicExit.equals(entrance) && cell.equals(deterministicExit))
                endpoints.put(cell, RoadNetworkPlan.EndpointRole.TRADE_ROUTE_EXIT);
            else endpoints.put(cell, RoadNetworkPlan.EndpointRole.TURNAROUND);
        }
        // The entrance may have two or more connections after routing; putIfAbsent still records
        // it as CITY_ENTRANCE without overwriting a role it already has.
        endpoints.putIfAbsent(entrance, RoadNetworkPlan.EndpointRole.CITY_ENTRANCE);
        // Approach is the reverse of the entrance's first listed connection; an entrance with no
        // connections, such as a one-cell graph, defaults to NORTH.
        CardinalDirection approach = graph.connections().getOrDefault(entrance, Set.of())
            .stream().findFirst().map(CardinalDirection::opposite).orElse(CardinalDirection.NORTH);
        LinkedHashMap<GridPos, RoadNetworkPlan.RoadClass> classes = new LinkedHashMap<>();
        graph.cells().stream().sorted().forEach(cell -> classes.put(cell,
            mainRoad.contains(cell) ? RoadNetworkPlan.RoadClass.MAIN : RoadNetworkPlan.RoadClass.SECONDARY));
        // Full corridor width is the road plus both sidewalks; addExact throws ArithmeticException
        // instead of wrapping on overflow.
        int corridorWidth = Math.addExact(profile.roadWidth(),
            Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
        RoadNetworkPlan plan = new RoadNetworkPlan(entrance, approach, classes, endpoints,
            RoadNetworkPlan.publicSegments(graph, classes, profile.gridCellSize(), profile.roadWidth(), profile.surfaceY()),
            accessSegments, profile.roadWidth(), corridorWidth, profile.connectorWidth());
        return new PlanningResult(graph, plan);
    }

    /**
     * Immutable pair of the trimmed road graph and the network plan built on it; both components
     * are required.
     */
    public record PlanningResult(RoadGraph graph, RoadNetworkPlan network) {
        public PlanningResult {
            Objects.requireNonNull(graph, "graph");
            Objects.requireNonNull(network, "network");
        }
    }

    /**
     * Connector data in world block coordinates, either taken from an authored connector or
     * synthesized from the property bounds and the road profile. An empty profile string means no
     * profile requirement.
     */
    private record ResolvedConnector(String connectorId, Geometry.BlockPosition position,
        CardinalDirection side, int surfaceY, int lotWidth, String profile, int connectorWidth,
        String connectionCategory) {}

    /**
     * Rebuilds each plot's property bounds from the same retreated origin resolveConnectors uses,
     * then rejects any access corridor that crosses another plot's property. The corridor's own
     * plot is skipped. The check compares every segment with every plot.
     */
    private static void validateAccessClearance(List<BuildingPlacement> placements,
        Map<String, RuntimeBuildingAsset> assets, RoadModels.RoadProfile profile, Map<String, Integer> retreats,
        List<RoadNetworkPlan.AccessSegment> accessSegments) {
        Map<String, Geometry.Bounds> plotBounds = new LinkedHashMap<>();
        for (BuildingPlacement placement : placements) {
            RuntimeBuildingAsset asset = assets.get(placement.buildingAssetId());
            Geometry.BlockPosition base = BuildingPlacementLayout.retreat(PlacementGeometry.roadAdjacentBuildingOrigin(
                Math.multiplyExact(placement.plot().cell().x(), profile.gridCellSize()), 0,
                Math.multiplyExact(placement.plot().cell().z(), profile.gridCellSize()),
                profile.gridCellSize(), asset, placement, profile), placement.plot().frontage(), retreats.getOrDefault(placement.plot().id(), 0));
            plotBounds.put(placement.plot().id(), asset.resolvePropertyBounds(base, placement.rotation(), placement.mirror()));
        }
        for (RoadNetworkPlan.AccessSegment access : accessSegments) {
            // Only the horizontal footprint is compared, so a corridor is blocked even when its
            // height differs from the property's.
            for (var entry : plotBounds.entrySet()) {
                if (entry.getKey().equals(access.plotId())) continue;
                if (accessIntersectsProperty(access.surfaceRectangles(), entry.getValue())) {
                    throw new IllegalStateException("blocked entrance " + access.segmentId() + " for "
                        + access.buildingAssetId() + " intersects property of plot " + entry.getKey());
                }
            }
        }
    }

    /** Surface rectangles reserved for all final-orientation entrance corridors. */
    static List<RoadNetworkPlan.BlockRect> accessSurfaceRectangles(RuntimeBuildingAsset asset, BuildingPlacement placement,
        RoadGraph finalGraph, RoadModels.RoadProfile profile) {
        // Resolves connectors with a frontage retreat of 0 and builds each segment against the
        // given graph, keeping only the rectangles. Segment indices restart at 0 for each call, so
        // any ids built here are local to the call.
        Objects.requireNonNull(asset, "asset");
        Objects.requireNonNull(placement, "placement");
        Objects.requireNonNull(finalGraph, "candidateGraph");
        Objects.requireNonNull(profile, "profile");
        List<ResolvedConnector> connectors = resolveConnectors(asset, placement, profile, 0);
        ArrayList<RoadNetworkPlan.BlockRect> rectangles = new ArrayList<>();
        for (int index = 0; index < connectors.size(); index++) {
            ResolvedConnector connector = connectors.get(index);
            GridPos roadCell = index == 0
                ? placement.plot().cell().offset(placement.plot().frontage())
                : roadCellForConnector(finalGraph, connector.position(), connector.side(), profile)
                    .orElseThrow(() -> new IllegalStateException("connector " + connector.connectorId()
                        + " of " + asset.id() + " has no aligned public-road corridor"));
            rectangles.addAll(accessSegment(index, new ConnectorAssignment(placement, asset, connector,
                roadCell, index == 0), finalGraph, profile).surfaceRectangles());
        }
        // Returns an unmodifiable copy, so callers cannot change the list.
        return List.copyOf(rectangles);
    }

    /**
     * True as soon as any rectangle overlaps the bounds in X and Z; an empty list never
     * intersects.
     */
    static boolean accessIntersectsProperty(List<RoadNetworkPlan.BlockRect> rectangles, Geometry.Bounds bounds) {
        return rectangles.stream().anyMatch(rect -> horizontalIntersects(rect, bounds));
    }

    /** Horizontal hull of the public road cells. */
    static Geometry.Bounds publicRoadBounds(RoadGraph graph, RoadModels.RoadProfile profile) {
        // Each cell's corridor is the centred band from start to end. For every connection, the
        // band is stretched to the cell edge on that side, and the hull takes the min and max over
        // all of these.
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(profile, "profile");
        if (graph.cells().isEmpty()) throw new IllegalArgumentException("public road hull requires a non-empty graph");
        int cellSize = profile.gridCellSize();
        int corridorWidth = Math.addExact(profile.roadWidth(),
            Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
        // Worked example: cellSize 16 and a corridor of 6 + 2 + 2 = 10 give start 3 and end 12, so
        // the band covers offsets 3..12 within the cell.
        int start = (cellSize - corridorWidth) / 2;
        int end = start + corridorWidth - 1;
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (GridPos cell : graph.cells()) {
            int originX = Math.multiplyExact(cell.x(), cellSize);
            int originZ = Math.multiplyExact(cell.z(), cellSize);
            Set<CardinalDirection> connections = graph.connections().getOrDefault(cell, Set.of());
            // An isolated cell contributes just its centred square; for cell (2, -1) with the
            // numbers above, that is x 35..44 and z -13..-4.
            if (connections.isEmpty()) {
                minX = Math.min(minX, originX + start);
                minZ = Math.min(minZ, originZ + start);
                maxX = Math.max(maxX, originX + end);
                maxZ = Math.max(maxZ, originZ + end);
                continue;
            }
            for (CardinalDirection direction : connections) {
                // A WEST connection stretches minX to the cell's left edge and an EAST one
                // stretches maxX to its right edge. NORTH and SOUTH do the same for Z, so a link
                // to a neighbour fills the gap up to the shared cell boundary.
                int cellMinX = switch (direction) {
                    case NORTH, SOUTH, EAST -> originX + start;
                    case WEST -> originX;
                };
                int cellMaxX = switch (direction) {
                    case NORTH, SOUTH, WEST -> originX + end;
                    case EAST -> originX + cellSize - 1;
                };
                int cellMinZ = switch (direction) {
                    case NORTH -> originZ;
                    case SOUTH, EAST, WEST -> originZ + start;
                };
                int cellMaxZ = switch (direction) {
                    case NORTH, EAST, WEST -> originZ + end;
                    case SOUTH -> originZ + cellSize - 1;
                };
                minX = Math.min(minX, cellMinX);
                minZ = Math.min(minZ, cellMinZ);
                maxX = Math.max(maxX, cellMaxX);
                maxZ = Math.max(maxZ, cellMaxZ);
            }
        }
        // The hull is flat: both corners sit at the profile's surface Y.
        return new Geometry.Bounds(new Geometry.BlockPosition(minX, profile.surfaceY(), minZ),
            new Geometry.BlockPosition(maxX, profile.surfaceY(), maxZ));
    }

    /**
     * Inclusive overlap test on both horizontal axes, so sharing one edge column counts; a
     * rectangle spanning x 5..7 meets bounds spanning x 7..10.
     */
    private static boolean horizontalIntersects(RoadNetworkPlan.BlockRect rectangle, Geometry.Bounds bounds) {
        return rectangle.maxX() >= bounds.min().x() && bounds.max().x() >= rectangle.minX()
            && rectangle.maxZ() >= bounds.min().z() && bounds.max().z() >= rectangle.minZ();
    }

    private static RoadNetworkPlan.AccessSegment accessSegment(int index, ConnectorAssignment assignment,
        RoadGraph graph, RoadModels.RoadProfile profile) {
        BuildingPlacement placement = assignment.placement();
        RuntimeBuildingAsset asset = assignment.asset();
        Plot plot = placement.plot();
        GridPos terminalRoad = assignment.roadCell();
        // The road cell must have survived the trimming to the final graph.
        if (!graph.cells().contains(terminalRoad))
            throw new IllegalStateException("final graph does not reach plot " + plot.id());
        ResolvedConnector connector = assignment.connector();
        // Only the primary connector must face the plot frontage; secondary connectors may face
        // any side.
        if (assignment.primary() && connector.side() != plot.frontage())
            throw new IllegalStateException("connector " + connector.connectorId() + " of " + asset.id()
                + " faces " + connector.side() + " but plot " + plot.id() + " requires " + plot.frontage());
        // A blank connector profile accepts any road profile; otherwise the ids must match
        // exactly.
        if (!connector.profile().isBlank() && !connector.profile().equals(profile.profileId()))
            throw new IllegalStateException("connector " + connector.connectorId() + " of " + asset.id()
                + " requires road profile " + connector.profile() + " instead of " + profile.profileId());
        // The connector's walkable height must equal the road surface, because the segment's two
        // height samples assume a level link.
        if (connector.surfaceY() != profile.surfaceY())
            throw new IllegalStateException("connector " + connector.connectorId() + " of " + asset.id()
                + " has walkable surface_y " + connector.surfaceY() + " but public road profile uses "
                + profile.surfaceY());
        String category = normalizeConnectionCategory(connector.connectionCategory());
        // A width of zero or less falls back to the profile's connector width; path connectors
        // ignore this fallback and read their own width.
        int authoredWidth = connector.connectorWidth() > 0 ? connector.connectorWidth() : profile.connectorWidth();
        int width = switch (category) {
            case "roadway" -> authoredWidth;
            // Sidewalk widths are clamped to 2..4: an authored 6 gives 4, and an authored 1 gives
            // 2.
            case "sidewalk" -> Math.max(2, Math.min(4, authoredWidth));
            // Path connectors must state width 1 or 2 themselves, so a zero width, which would
            // otherwise fall back to the profile default, is rejected.
            case "path" -> {
                if (connector.connectorWidth() < 1 || connector.connectorWidth() > 2)
                    throw new IllegalStateException("path connector " + connector.connectorId()
                        + " of " + asset.id() + " must explicitly use width 1 or 2, not "
                        + connector.connectorWidth());
                yield connector.connectorWidth();
            }
            default -> throw new IllegalStateException("unsupported connection category '" + category
                + "' for " + asset.id());
        };
        AccessGeometry geometry = accessGeometry(terminalRoad, connector.position(), connector.side(), width, profile);
        // Every segment is a BUILDING terminal. Rally, mission, trader and public roles are given
        // only through the primary connector, so a building is counted once per role.
        EnumSet<RoadNetworkPlan.TerminalRole> roles = EnumSet.of(RoadNetworkPlan.TerminalRole.BUILDING);
        if (assignment.primary() && asset.hasRallyAnchor()) roles.add(RoadNetworkPlan.TerminalRole.RALLY_POINT);
        if (assignment.primary() && asset.missionCapable()) roles.add(RoadNetworkPlan.TerminalRole.MISSION_POI);
        // Trader buildings also count as public; the else-if adds PUBLIC_BUILDING once for
        // commercial, medical and military categories.
        if (assignment.primary() && (asset.hasTraderAnchor() || asset.category() == BuildingCategory.TRADER)) {
            roles.add(RoadNetworkPlan.TerminalRole.TRADER);
            roles.add(RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING);
        } else if (assignment.primary() && (asset.category() == BuildingCategory.COMMERCIAL
            || asset.category() == BuildingCategory.MEDICAL || asset.category() == BuildingCategory.MILITARY)) {
            roles.add(RoadNetworkPlan.TerminalRole.PUBLIC_BUILDING);
        }
        RoadNetworkPlan.BlockPoint entrance = new RoadNetworkPlan.BlockPoint(
            connector.position().x(), connector.surfaceY(), connector.position().z());
        // The lot cell is found by walking from the road cell away from the road, using the
        // connector side as the direction to the road.
        GridPos lotCell = lotCellForConnector(placement, terminalRoad, connector.side());
        // Ids are zero-padded to four digits with Locale.ROOT, for example index 7 gives
        // access_0007.
        return new RoadNetworkPlan.AccessSegment("access_" + String.format(Locale.ROOT, "%04d", index),
            plot.id(), asset.id(), connector.connectorId(), terminalRoad, lotCell, connector.side(), width,
            category, geometry.publicJunction(), entrance, geometry.rectangles(), List.of(
                new RoadNetworkPlan.HeightSample(geometry.publicJunction(), profile.surfaceY()),
                new RoadNetworkPlan.HeightSample(entrance, connector.surfaceY())), roles);
    }

    private static String normalizeConnectionCategory(String category) {
        // Null or blank means roadway; otherwise the value is trimmed and lower-cased, so "
        // Sidewalk " becomes "sidewalk".
        return category == null || category.isBlank() ? "roadway" : category.strip().toLowerCase(Locale.ROOT);
    }

    /** First occupied lot cell reached when walking from the road cell away from the road. */
    static GridPos lotCellForConnector(BuildingPlacement placement, GridPos roadCell, CardinalDirection directionToRoad) {
        // The walk length is the largest Manhattan distance from the road cell to any occupied
        // cell, which is enough steps to cross the lot along one axis. An empty occupied set
        // throws from orElseThrow.
        Objects.requireNonNull(placement, "placement");
        Objects.requireNonNull(roadCell, "roadCell");
        Objects.requireNonNull(directionToRoad, "directionToRoad");
        Set<GridPos> occupied = placement.occupiedCells();
        int distance = occupied.stream()
            .mapToInt(cell -> Math.abs(cell.x() - roadCell.x()) + Math.abs(cell.z() - roadCell.z()))
            .max()
            .orElseThrow();
        GridPos cursor = roadCell;
        CardinalDirection towardProperty = directionToRoad.opposite();
        // For example, with occupied cells 1 and 2 steps behind the road cell, distance is 2 and
        // the first step already returns a cell. If the straight line misses every occupied cell,
        // the loop ends and the method throws.
        for (int step = 1; step <= distance; step++) {
            cursor = cursor.offset(towardProperty);
            if (occupied.contains(cursor)) return cursor;
        }
        throw new IllegalStateException("connector from road cell " + roadCell
            + " does not reach occupied property of plot " + placement.plot().id()
            + " while walking " + towardProperty);
    }

    private static ResolvedConnector resolveConnector(RuntimeBuildingAsset asset,
        BuildingPlacement placement, Geometry.BlockPosition base, RoadModels.RoadProfile profile) {
        // Authored connectors are transformed by the placement's rotation and mirror. Otherwise a
        // connector is synthesized at the middle of the property face on the plot frontage, using
        // the profile's surface and id so that the later checks pass.
        BuildingRoadConnector connector = asset.roadConnector();
        if (connector.authored()) {
            BuildingRoadConnector.Transformed resolved = asset.resolveRoadConnector(base, placement.rotation(), placement.mirror());
            return new ResolvedConnector(resolved.connectorId(), resolved.position(), resolved.side(),
                resolved.roadSurfaceY(), resolved.requiredLotWidth(),
                resolved.requiredRoadProfile(), resolved.connectorWidth(), resolved.connectionCategory());
        }
        Geometry.Bounds property = asset.resolvePropertyBounds(base, placement.rotation(), placement.mirror());
        CardinalDirection side = placement.plot().frontage();
        // Integer midpoint: property x 10..17 gives 10 + 7 / 2 = 13. For frontage NORTH, z is then
        // pinned to min z, giving the point (13, minZ).
        int x = property.min().x() + (property.max().x() - property.min().x()) / 2;
        int z = property.min().z() + (property.max().z() - property.min().z()) / 2;
        x = switch (side) { case NORTH -> x; case SOUTH -> x; case EAST -> property.max().x(); case WEST -> property.min().x(); };
        z = switch (side) { case NORTH -> property.min().z(); case SOUTH -> property.max().z(); case EAST -> z; case WEST -> z; };
        return new ResolvedConnector("", new Geometry.BlockPosition(x, profile.surfaceY(), z), side, profile.surfaceY(),
            connector.requiredLotWidth(), profile.profileId(), connector.connectorWidth(), connector.connectionCategory());
    }

    private static List<ResolvedConnector> resolveConnectors(RuntimeBuildingAsset asset,
        BuildingPlacement placement, RoadModels.RoadProfile profile, int frontageRetreat) {
        // Builds the grid-cell origin in blocks, places the building next to the road, then moves
        // it back by the plot's frontage retreat; all connectors are resolved from this base.
        Geometry.BlockPosition base = BuildingPlacementLayout.retreat(PlacementGeometry.roadAdjacentBuildingOrigin(
            Math.multiplyExact(placement.plot().cell().x(), profile.gridCellSize()), 0,
            Math.multiplyExact(placement.plot().cell().z(), profile.gridCellSize()),
            profile.gridCellSize(), asset, placement, profile), placement.plot().frontage(), frontageRetreat);
        // Non-authored assets always yield exactly one synthesized connector, which therefore
        // becomes the primary one.
        if (!asset.roadConnector().authored()) return List.of(resolveConnector(asset, placement, base, profile));
        ArrayList<ResolvedConnector> resolved = new ArrayList<>(asset.roadConnectors().size());
        for (BuildingRoadConnector.Transformed connector : asset.resolveRoadConnectors(base, placement.rotation(), placement.mirror()))
            resolved.add(new ResolvedConnector(connector.connectorId(), connector.position(), connector.side(),
                connector.roadSurfaceY(), connector.requiredLotWidth(), connector.requiredRoadProfile(),
                connector.connectorWidth(), connector.connectionCategory()));
        // Order follows resolveRoadConnectors, so its first entry is the primary connector checked
        // against the plot frontage.
        return List.copyOf(resolved);
    }

    /** Nearest candidate public-road cell aligned with the connector, choosing the smaller cell on distance ties. */
    public static Optional<GridPos> roadCellForConnector(RoadGraph graph,
        Geometry.BlockPosition connector, CardinalDirection side, RoadModels.RoadProfile profile) {
        // A cell qualifies only if the connector lies within the cell's corridor band across the
        // facing axis and the band lies entirely on the connector's side. The distance is the gap
        // between the connector and the band's near edge.
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(connector, "connector");
        Objects.requireNonNull(side, "side");
        Objects.requireNonNull(profile, "profile");
        int cellSize = profile.gridCellSize();
        int corridorWidth = Math.addExact(profile.roadWidth(),
            Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
        int start = (cellSize - corridorWidth) / 2;
        int end = start + corridorWidth - 1;
        GridPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (GridPos cell : graph.cells()) {
            int minX = Math.addExact(Math.multiplyExact(cell.x(), cellSize), start);
            int maxX = Math.addExact(Math.multiplyExact(cell.x(), cellSize), end);
            int minZ = Math.addExact(Math.multiplyExact(cell.z(), cellSize), start);
            int maxZ = Math.addExact(Math.multiplyExact(cell.z(), cellSize), end);
            int distance = switch (side) {
                // NORTH means the road band lies at smaller z than the connector: its maxZ must be
                // below connector.z, for example 12 versus 20, giving distance 8.
                case NORTH -> connector.x() >= minX && connector.x() <= maxX && maxZ < connector.z()
                    ? connector.z() - maxZ : Integer.MAX_VALUE;
                case SOUTH -> connector.x() >= minX && connector.x() <= maxX && minZ > connector.z()
                    ? minZ - connector.z() : Integer.MAX_VALUE;
                case EAST -> connector.z() >= minZ && connector.z() <= maxZ && minX > connector.x()
                    ? minX - connector.x() : Integer.MAX_VALUE;
                case WEST -> connector.z() >= minZ && connector.z() <= maxZ && maxX < connector.x()
                    ? connector.x() - maxX : Integer.MAX_VALUE;
            };
            // Ties go to the smaller cell, so the result does not depend on the graph's iteration
            // order. If no cell is aligned, every distance is Integer.MAX_VALUE, the first test
            // never passes while best is null, and the result is empty.
            if (distance < bestDistance || (distance == bestDistance && best != null && cell.compareTo(best) < 0)) {
                best = cell;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Connector-centered corridor from the connector to the edge of the road cell's corridor. */
    private static AccessGeometry accessGeometry(GridPos cell, Geometry.BlockPosition connector,
        CardinalDirection side, int width, RoadModels.RoadProfile profile) {
        // The rectangle runs along the connector's axis, from the connector to the edge of the
        // road cell's corridor band facing it, and is centred on the connector across that axis.
        // Min and max make it valid whichever side of the boundary the connector lies.
        int cellSize = profile.gridCellSize();
        int corridorWidth = Math.addExact(profile.roadWidth(),
            Math.addExact(profile.sidewalkWidthLeft(), profile.sidewalkWidthRight()));
        int start = (cellSize - corridorWidth) / 2;
        int end = start + corridorWidth - 1;
        int minX = Math.multiplyExact(cell.x(), cellSize);
        int minZ = Math.multiplyExact(cell.z(), cellSize);
        List<RoadNetworkPlan.BlockRect> corridor = new ArrayList<>(1);
        RoadNetworkPlan.BlockPoint publicJunction = switch (side) {
            case NORTH -> {
                // For NORTH the road is at smaller z, so the boundary is the band's far edge in z:
                // cell z 0 with end 12 gives boundary 12, and a connector at z 20 yields a
                // rectangle spanning z 12..20.
                int boundary = minZ + end;
                corridor.add(new RoadNetworkPlan.BlockRect(firstCentered(connector.x(), width),
                        Math.min(boundary, connector.z()), lastCentered(connector.x(), width), Math.max(boundary, connector.z())));
                yield new RoadNetworkPlan.BlockPoint(connector.x(), profile.surfaceY(), boundary);
            }
            case SOUTH -> {
                int boundary = minZ + start;
                corridor.add(new RoadNetworkPlan.BlockRect(firstCentered(connector.x(), width),
                        Math.min(boundary, connector.z()), lastCentered(connector.x(), width), Math.max(boundary, connector.z())));
                yield new RoadNetworkPlan.BlockPoint(connector.x(), profile.surfaceY(), boundary);
            }
            case EAST -> {
                int boundary = minX + start;
                corridor.add(new RoadNetworkPlan.BlockRect(Math.min(boundary, connector.x()), firstCentered(connector.z(), width),
                        Math.max(boundary, connector.x()), lastCentered(connector.z(), width)));
                yield new RoadNetworkPlan.BlockPoint(boundary, profile.surfaceY(), connector.z());
            }
            case WEST -> {
                int boundary = minX + end;
                corridor.add(new RoadNetworkPlan.BlockRect(Math.min(boundary, connector.x()), firstCentered(connector.z(), width),
                        Math.max(boundary, connector.x()), lastCentered(connector.z(), width)));
                yield new RoadNetworkPlan.BlockPoint(boundary, profile.surfaceY(), connector.z());
            }
        };
        return new AccessGeometry(publicJunction, List.copyOf(corridor));
    }

    /**
     * With an even width the extra block lands on the positive side: centre 10 and width 4 give
     * 9..12, while width 3 gives 9..11.
     */
    private static int firstCentered(int center, int width) {
        return center - (width - 1) / 2;
    }

    private static int lastCentered(int center, int width) {
        return firstCentered(center, width) + width - 1;
    }

    /**
     * The point where the corridor meets the road band, and the corridor rectangles;
     * accessGeometry always produces one rectangle.
     */
    private record AccessGeometry(RoadNetworkPlan.BlockPoint publicJunction,
        List<RoadNetworkPlan.BlockRect> rectangles) {}

    /** Lot cell behind the default entrance, if that entrance is a dead end. */
    static Optional<GridPos> reservedV2PlotCell(RoadGraph graph, long seed) {
        // Repeats the default entrance choice without placements. When that entrance is a dead
        // end, returns the cell behind it, which is the cell the preserveDefaultPlots scan checks
        // against plot cells.
        GridPos entrance = selectCandidateEntrance(graph, seed, List.of(), false);
        Set<CardinalDirection> directions = graph.connections().getOrDefault(entrance, Set.of());
        if (directions.size() != 1) return Optional.empty();
        return Optional.of(entrance.offset(directions.iterator().next().opposite()));
    }

    private static GridPos selectCandidateEntrance(RoadGraph graph, long seed,
        List<BuildingPlacement> placements, boolean preserveDefaultPlots) {
        // Bounding box of the candidate cells, used to test whether a dead end opens outward on
        // the graph's outer edge.
        int minX = graph.cells().stream().mapToInt(GridPos::x).min().orElseThrow();
        int maxX = graph.cells().stream().mapToInt(GridPos::x).max().orElseThrow();
        int minZ = graph.cells().stream().mapToInt(GridPos::z).min().orElseThrow();
        int maxZ = graph.cells().stream().mapToInt(GridPos::z).max().orElseThrow();
        // Preferred entrances are isolated cells, and dead ends whose single connection points
        // inward from the matching box edge: a dead end connected SOUTH must sit at z == minZ.
        List<GridPos> preferred = graph.connections().entrySet().stream()
            .filter(entry -> entry.getValue().size() <= 1)
            .filter(entry -> entry.getValue().isEmpty() || entry.getValue().stream().findFirst()
                .map(direction -> switch (direction.opposite()) {
                    case NORTH -> entry.getKey().z() == minZ;
                    case SOUTH -> entry.getKey().z() == maxZ;
                    case EAST -> entry.getKey().x() == maxX;
                    case WEST -> entry.getKey().x() == minX;
                }).orElse(true))
            .map(Map.Entry::getKey).sorted().toList();
        List<GridPos> candidates = preferred.isEmpty()
            ? graph.cells().stream().sorted().toList() : preferred;
        // Reduced with an unsigned remainder, so a negative derived value still gives an index in
        // 0..size-1.
        int offset = (int) Long.remainderUnsigned(DeterministicRandom.derive(seed, ENTRANCE_SALT), candidates.size());
        if (preserveDefaultPlots) {
            Set<GridPos> occupiedPlots = placements.stream().map(placement -> placement.plot().cell())
                .collect(Collectors.toUnmodifiableSet());
            // Scans cyclically from the seeded offset for a dead end whose cell behind it holds no
            // placement. If none qualifies, it falls back to the seeded choice.
            for (int attempt = 0; attempt < candidates.size(); attempt++) {
                GridPos candidate = candidates.get((offset + attempt) % candidates.size());
                Set<CardinalDirection> sockets = graph.connections().getOrDefault(candidate, Set.of());
                if (sockets.size() != 1
                    || occupiedPlots.contains(candidate.offset(sockets.iterator().next().opposite())))
                    continue;
                return candidate;
            }
        }
        return candidates.get(offset);
    }

    /**
     * Cells from the start to the first network cell reached, plus the pop count used.
     */
    private record Route(List<GridPos> cells, int expanded) {}

    /**
     * A queue entry; incoming is the direction of the last step and is null at the start.
     */
    private record SearchState(GridPos cell, CardinalDirection incoming, int cost) {}

    /**
     * Costs and parents are tracked per cell and arrival direction, because turn penalties make
     * the arrival direction part of the state.
     */
    private record StateKey(GridPos cell, CardinalDirection incoming) {}

    /**
     * Links a connector to its road cell; primary is true only for the first connector of a
     * placement.
     */
    private record ConnectorAssignment(BuildingPlacement placement, RuntimeBuildingAsset asset,
        ResolvedConnector connector, GridPos roadCell, boolean primary) {}

    /** Bounded turn-aware Dijkstra; equal costs prefer spatially earlier road cells for determinism. */
    private static Route routeToNetwork(RoadGraph graph, GridPos start, Set<GridPos> network,
        int maximumExpansions) {
        // Each step costs 10, a change of direction adds 2, and stepping onto a network cell
        // subtracts 1. Two straight steps ending on the network cost 10 + 9 = 19, and the same
        // steps with a turn cost 21.
        if (network.contains(start)) return new Route(List.of(start), 0);
        Comparator<SearchState> ordering = Comparator.comparingInt(SearchState::cost)
            .thenComparing(SearchState::cell).thenComparingInt(state -> state.incoming() == null ? -1 : state.incoming().ordinal());
        PriorityQueue<SearchState> open = new PriorityQueue<>(ordering);
        Map<StateKey, Integer> costs = new HashMap<>();
        Map<StateKey, StateKey> parents = new HashMap<>();
        open.add(new SearchState(start, null, 0));
        costs.put(new StateKey(start, null), 0);
        StateKey found = null;
        int expanded = 0;
        // Every pop counts toward the budget, including stale ones; reaching the limit without
        // touching the network throws.
        while (!open.isEmpty() && expanded++ < maximumExpansions) {
            SearchState current = open.remove();
            StateKey key = new StateKey(current.cell(), current.incoming());
            // Skips entries left behind when a cheaper cost was recorded for the same state later.
            if (current.cost() != costs.getOrDefault(key, Integer.MAX_VALUE)) continue;
            if (network.contains(current.cell())) {
                found = key;
                break;
            }
            for (CardinalDirection direction : graph.connections().getOrDefault(current.cell(), Set.of())
                .stream().sorted(Comparator.comparingInt(Enum::ordinal)).toList()) {
                GridPos next = current.cell().offset(direction);
                int turn = current.incoming() == null || current.incoming() == direction ? 0 : 2;
                // Stepping onto a cell that is already connected is slightly cheaper.
                int transportBonus = network.contains(next) ? -1 : 0;
                int cost = Math.addExact(Math.addExact(
                    Math.addExact(current.cost(), 10), turn), transportBonus);
                StateKey nextKey = new StateKey(next, direction);
                // Only strictly cheaper arrivals replace a state, so the first path found at a
                // given cost is kept.
                if (cost >= costs.getOrDefault(nextKey, Integer.MAX_VALUE)) continue;
                costs.put(nextKey, cost);
                parents.put(nextKey, key);
                open.add(new SearchState(next, direction, cost));
            }
        }
        if (found == null) throw new IllegalStateException("bounded road search could not connect " + start
            + " within " + maximumExpansions + " expansions");
        // Follows parent links back to the start state, whose key has no parent, then reverses
        // them into start-to-network order.
        ArrayList<GridPos> reversed = new ArrayList<>();
        StateKey cursor = found;
        while (cursor != null) {
            reversed.add(cursor.cell());
            cursor = parents.get(cursor);
        }
        Collections.reverse(reversed);
        return new Route(List.copyOf(reversed), expanded);
    }

    private static RoadGraph inducedGraph(RoadGraph source, Set<GridPos> cells) {
        // Each cell keeps only the source directions whose neighbour is also in the set. Cells are
        // inserted in sorted order with EnumSet direction sets.
        LinkedHashMap<GridPos, Set<CardinalDirection>> connections = new LinkedHashMap<>();
        cells.stream().sorted().forEach(cell -> {
            Set<CardinalDirection> directions = java.util.EnumSet.noneOf(CardinalDirection.class);
            for (CardinalDirection direction : source.connections().getOrDefault(cell, Set.of()))
                if (cells.contains(cell.offset(direction))) directions.add(direction);
            connections.put(cell, directions);
        });
        return new RoadGraph(connections);
    }

    /**
     * Every edge must have a matching reverse edge, and a breadth-first search from the smallest
     * cell must reach all cells. An edge to a cell with no entry fails the reciprocity check. An
     * empty graph throws NoSuchElementException.
     */
    private static void validateReciprocalConnected(RoadGraph graph) {
        for (Map.Entry<GridPos, Set<CardinalDirection>> entry : graph.connections().entrySet())
            for (CardinalDirection direction : entry.getValue()) {
                GridPos target = entry.getKey().offset(direction);
                if (!graph.connections().getOrDefault(target, Set.of()).contains(direction.opposite()))
                    throw new IllegalArgumentException("non-reciprocal road edge " + entry.getKey() + " -> " + target);
            }
        Set<GridPos> seen = new HashSet<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        GridPos start = graph.cells().stream().min(GridPos::compareTo).orElseThrow();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            GridPos current = queue.removeFirst();
            for (CardinalDirection direction : graph.connections().getOrDefault(current, Set.of())) {
                GridPos next = current.offset(direction);
                if (seen.add(next)) queue.addLast(next);
            }
        }
        if (seen.size() != graph.cells().size())
            throw new IllegalArgumentException("candidate road graph has "
                + (graph.cells().size() - seen.size()) + " disconnected cells");
    }

    /**
     * Breadth-first search from start; returns the cell with the greatest hop count, breaking ties
     * by the larger cell.
     */
    private static GridPos farthest(RoadGraph graph, GridPos start) {
        return distances(graph, start).entrySet().stream()
            .max(Comparator.<Map.Entry<GridPos, Integer>>comparingInt(Map.Entry::getValue)
                .thenComparing(Map.Entry::getKey)).orElseThrow().getKey();
    }

    /**
     * Among dead ends other than the entrance, maximizes the number of required cells on the
     * shortest path from the entrance, then the hop distance, then the cell order. If there is no
     * other dead end, the exit is the entrance itself. Each candidate runs its own search.
     */
    private static GridPos selectRouteExit(RoadGraph graph, GridPos entrance, Set<GridPos> requiredCells) {
        Map<GridPos, Integer> distances = distances(graph, entrance);
        return graph.connections().entrySet().stream()
            .filter(entry -> entry.getValue().size() <= 1)
            .map(Map.Entry::getKey)
            .filter(cell -> !cell.equals(entrance))
            .max(Comparator.<GridPos>comparingInt(cell -> {
                Set<GridPos> path = Set.copyOf(shortestPath(graph, entrance, cell));
                return (int) requiredCells.stream().filter(path::contains).count();
            }).thenComparingInt(distances::get).thenComparing(Comparator.naturalOrder()))
            .orElse(entrance);
    }

    /**
     * Unweighted hop counts from start to every reachable cell; putIfAbsent keeps the first, and
     * therefore smallest, distance found.
     */
    private static Map<GridPos, Integer> distances(RoadGraph graph, GridPos start) {
        Map<GridPos, Integer> distances = new HashMap<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        distances.put(start, 0);
        queue.add(start);
        while (!queue.isEmpty()) {
            GridPos current = queue.removeFirst();
            for (CardinalDirection direction : graph.connections().getOrDefault(current, Set.of())) {
                GridPos next = current.offset(direction);
                if (distances.putIfAbsent(next, distances.get(current) + 1) == null) queue.addLast(next);
            }
        }
        return distances;
    }

    /**
     * Breadth-first search that stops once end has a parent. Neighbours are visited in ordinal
     * order, so among equal-length paths the same one is returned every time.
     */
    private static List<GridPos> shortestPath(RoadGraph graph, GridPos start, GridPos end) {
        if (start.equals(end)) return List.of(start);
        Map<GridPos, GridPos> parents = new HashMap<>();
        ArrayDeque<GridPos> queue = new ArrayDeque<>();
        parents.put(start, null);
        queue.add(start);
        while (!queue.isEmpty() && !parents.containsKey(end)) {
            GridPos current = queue.removeFirst();
            for (CardinalDirection direction : graph.connections().getOrDefault(current, Set.of())
                .stream().sorted(Comparator.comparingInt(Enum::ordinal)).toList()) {
                GridPos next = current.offset(direction);
                if (!parents.containsKey(next)) {
                    parents.put(next, current);
                    queue.addLast(next);
                }
            }
        }
        // Thrown when end cannot be reached from start in this graph.
        if (!parents.containsKey(end)) throw new IllegalStateException("road graph path disappeared");
        ArrayList<GridPos> path = new ArrayList<>();
        // The start's parent is null, which ends the walk back from end; the reversed list runs
        // from start to end.
        for (GridPos cursor = end; cursor != null; cursor = parents.get(cursor)) path.add(cursor);
        Collections.reverse(path);
        return List.copyOf(path);
    }
}

package de.quavero.settlements.runtime.worldgen.v3.plan;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/** Materializes C3 city districts, plots, graph roads and entrances. */
public final class WorldBlueprintV3CityMaterializer {
    private static final String ASPHALT = "b7_settlements:road/asphalt_damaged";
    private static final String LOCAL_ROAD = "b7_settlements:road/local_damaged";
    private static final String FOOTPATH = "minecraft:coarse_dirt";

    record RoadBuild(WorldBlueprintV3.RoadGraphSpec graph,
                     WorldBlueprintV3.EntranceSpec entrance,
                     WorldBlueprintV3.Bounds builtBounds,
                     Map<String, WorldBlueprintV3.Point> plotEntrances,
                     List<WorldBlueprintV3.BridgeSpec> bridges) {
        RoadBuild {
            // List.copyOf rejects a null list or null elements, and later changes to the caller's
            // list do not reach the record.
            bridges = List.copyOf(bridges);
        }
    }

    private static RoadBuild curvedRoadGraph(
        long seed,
        String locationId,
        MacroZone zone,
        WorldBlueprintV3.Direction direction,
        SettlementPlan plan,
        int originX,
        int originZ,
        Map<String, TerrainRegion.Rect> plotRects,
        int defaultHeight,
        Map<GridPos, Integer> columnHeights,
        int elevation,
        boolean allowBridge,
        boolean threeD,
        boolean exactC3Support,
        boolean nativeRoads,
        Map<String, WorldBlueprintV3.RoadPath> sealedRoads,
        Integer c3SurfaceYOrNull
    ) {
        if (locationId == null || locationId.isBlank()) {
            throw new IllegalArgumentException("C3 local-road location id is required");
        }
        Objects.requireNonNull(zone, "C3 local-road macro zone");
        Objects.requireNonNull(direction, "C3 local-road outward direction");
        // Map.copyOf throws on a null map, key or value, so a partial sealed set fails here rather
        // than during lookup.
        sealedRoads = Map.copyOf(Objects.requireNonNull(sealedRoads, "sealed C3 horizontal paths"));
        // Sealed paths replace generated geometry one-for-one. They are accepted only when native
        // roads, exact C3 support and a C3 surface Y are all present and bridges are off, because
        // a bridge would reroute a path after it was sealed.
        if (!sealedRoads.isEmpty() && (!nativeRoads || !exactC3Support || allowBridge || c3SurfaceYOrNull == null)) {
            throw new IllegalArgumentException("sealed horizontal paths are restricted to native C3 replay");
        }
        boolean c3Native = c3SurfaceYOrNull != null;
        var layout = plan.cityLayout();
        var primaryCells = new HashSet<GridPos>();
        var localAccessCells = new HashSet<GridPos>();
        if (nativeRoads) {
            for (var road : plan.roadNetwork().publicSegments()) {
                primaryCells.add(road.startCell());
                primaryCells.add(road.endCell());
            }
            for (var access : plan.roadNetwork().accessSegments()) {
                localAccessCells.add(access.roadCell());
            }
        }
        var byCell = new HashMap<GridPos, String>();
        var districtPoints = new HashMap<String, WorldBlueprintV3.Point>();
        var claimedDistrictEndpoints = nativeRoads ? new HashSet<GridPos>() : Set.<GridPos>of();
        var districts = new ArrayList<String>();
        for (var district : layout.districts()) {
            // Native roads pick a cell that an emitted road actually touches. Otherwise the
            // smallest road cell is used, which throws NoSuchElementException for a district with
            // no road cells.
            var representative = nativeRoads
                ? districtRepresentative(
                    district,
                    primaryCells,
                    localAccessCells,
                    plan.roadNetwork().officialEntrance(),
                    claimedDistrictEndpoints
                )
                : district.roadCells().stream().sorted().findFirst().orElseThrow();
            // Each district needs its own endpoint cell, because byCell maps a cell to exactly one
            // node id. With non-native roads the set is the immutable Set.of(), and the
            // short-circuit keeps add from ever being called on it.
            if (nativeRoads && !claimedDistrictEndpoints.add(representative)) {
                throw new IllegalStateException("C3 districts share their only emitted local-road endpoint");
            }
            byCell.put(representative, district.id());
            districts.add(district.id());
            districtPoints.put(
                district.id(),
                worldCellCenter(representative, plan.gridCellSize(), originX, originZ)
            );
        }
        for (var graphCell : plan.roadGraph().cells().stream().sorted().toList()) {
            // putIfAbsent keeps district ids on their representative cells. Every other graph cell
            // gets a junction_x_z node name.
            byCell.putIfAbsent(graphCell, "junction_" + graphCell.x() + "_" + graphCell.z());
        }
        var paths = new ArrayList<WorldBlueprintV3.RoadPath>();
        var bridgeCandidates = new ArrayList<BridgeCandidate>();
        int publicIndex = 0;
        for (var road : plan.roadNetwork().publicSegments()) {
            var start = worldPoint(road.start(), originX, originZ);
            var end = worldPoint(road.end(), originX, originZ);
            String id = "public_" + road.segmentId();
            boolean straight = start.x() == end.x() || start.z() == end.z();
            // In 3D mode every third axis-aligned public road keeps its straight geometry.
            boolean keepStraight = threeD && straight && publicIndex++ % 3 == 0;
            var roadClass = road.roadClass() == RoadNetworkPlan.RoadClass.MAIN
                ? WorldBlueprintV3.RoadClass.PRIMARY
                : WorldBlueprintV3.RoadClass.SECONDARY;
            int width = oddWidth(road.width());
            var path = sealedRoads.isEmpty()
                ? keepStraight
                    ? WorldBlueprintV3Factory.straightRoadPath(
                        id,
                        byCell.get(road.startCell()),
                        byCell.get(road.endCell()),
                        roadClass,
                        width,
                        materialProfile(exactC3Support, ASPHALT),
                        start,
                        end
                    )
                    : WorldBlueprintV3Factory.curvedPath(
                        id,
                        byCell.get(road.startCell()),
                        byCell.get(road.endCell()),
                        roadClass,
                        width,
                        materialProfile(exactC3Support, ASPHALT),
                        start,
                        end,
                        seed ^ 0x56335f4355525645L ^ road.segmentId().hashCode()
                    )
                : requireSealedHorizontalPath(sealedRoads, id);
            path = withTerrainBoundRoadHeights(
                locationId,
                c3Native,
                path,
                columnHeights.getOrDefault(road.startCell(), defaultHeight),
                columnHeights.getOrDefault(road.endCell(), defaultHeight),
                exactC3Support
            );
            int pathIndex = paths.size();
            paths.add(path);
            // Only axis-aligned public roads can carry a bridge, so the Manhattan length equals
            // the real length. For example, start x=0 and end x=60 gives 60, which passes the
            // 48-block minimum if the path is at least 5 wide.
            if (start.x() == end.x() || start.z() == end.z()) {
                int length = Math.abs(end.x() - start.x()) + Math.abs(end.z() - start.z());
                if (length >= 48 && path.widthBlocks() >= 5) {
                    bridgeCandidates.add(new BridgeCandidate(pathIndex, path, start, end, length));
                }
            }
        }
        var plotAccess = new HashMap<String, RoadNetworkPlan.AccessSegment>();
        for (var access : plan.roadNetwork().accessSegments()) {
            // The first access segment per plot decides that plot's entrance point. Later segments
            // for the same plot still emit paths.
            plotAccess.putIfAbsent(access.plotId(), access);
            var junction = worldPoint(access.publicJunction(), originX, originZ);
            var connector = worldPoint(access.connector(), originX, originZ);
            String from = byCell.get(access.roadCell());
            String id = "access_" + access.segmentId();
            boolean footpath = access.connectionCategory().equalsIgnoreCase("path");
            var accessClass = footpath
                ? WorldBlueprintV3.RoadClass.FOOTPATH
                : WorldBlueprintV3.RoadClass.LOCAL;
            int directWidth = footpath
                ? exactFootpathWidth(access)
                : exactAccessWidth(access);
            String material = footpath ? FOOTPATH : materialProfile(exactC3Support, LOCAL_ROAD);
            var path = sealedRoads.isEmpty()
                ? WorldBlueprintV3Factory.buildingAccessPath(
                    id,
                    from,
                    access.plotId(),
                    accessClass,
                    directWidth,
                    material,
                    junction,
                    connector
                )
                : requireSealedAccessPath(
                    sealedRoads,
                    id,
                    from,
                    access.plotId(),
                    accessClass,
                    directWidth,
                    material,
                    junction,
                    connector
                );
            paths.add(withTerrainBoundRoadHeights(
                locationId,
                c3Native,
                path,
                columnHeights.getOrDefault(access.roadCell(), defaultHeight),
                columnHeights.getOrDefault(access.lotCell(), defaultHeight),
                exactC3Support
            ));
        }
        // These bounds exclude the official path and any bridge reroute. They only place the
        // entrance edge and are recomputed later.
        var builtBounds = unionBounds(plotRects.values(), paths, threeD);
        // Lateral position of the entrance, clamped into the built bounds.
        int lateral = direction.axis() == WorldBlueprintV3.Axis.X
            ? clamp(
                worldCellCenter(plan.roadNetwork().officialEntrance(), plan.gridCellSize(), originX, originZ).z(),
                builtBounds.minZ(),
                builtBounds.maxZ()
            )
            : clamp(
                worldCellCenter(plan.roadNetwork().officialEntrance(), plan.gridCellSize(), originX, originZ).x(),
                builtBounds.minX(),
                builtBounds.maxX()
            );
        var edge = switch (direction) {
            case NORTH -> new WorldBlueprintV3.Point(lateral, builtBounds.minZ());
            case EAST -> new WorldBlueprintV3.Point(builtBounds.maxX(), lateral);
            case SOUTH -> new WorldBlueprintV3.Point(lateral, builtBounds.maxZ());
            case WEST -> new WorldBlueprintV3.Point(builtBounds.minX(), lateral);
        };
        int officialWidth = 7;
        // With width 7 this is 4.
        int entranceHalf = (officialWidth + 1) / 2;
        var inside = worldCellCenter(plan.roadNetwork().officialEntrance(), plan.gridCellSize(), originX, originZ);
        // With bridges allowed, the official road runs 96 blocks past the edge. Otherwise it stops
        // 4 blocks inside the edge.
        int beyond = allowBridge ? 96 : -entranceHalf;
        int outsideX = edge.x() + direction.stepX() * beyond;
        int outsideZ = edge.z() + direction.stepZ() * beyond;
        // Snapping the lateral coordinate to the inside point makes the official road
        // axis-aligned, so the check below can offer it as a bridge candidate.
        if (allowBridge) {
            if (direction.axis() == WorldBlueprintV3.Axis.X) {
                outsideZ = inside.z();
            } else {
                outsideX = inside.x();
            }
        }
        var outside = new WorldBlueprintV3.Point(outsideX, outsideZ);
        int entranceHeight = columnHeights.getOrDefault(plan.roadNetwork().officialEntrance(), defaultHeight);
        var officialPath = sealedRoads.isEmpty()
            ? WorldBlueprintV3Factory.curvedPath(
                "official_access",
                byCell.get(plan.roadNetwork().officialEntrance()),
                "official_entrance",
                WorldBlueprintV3.RoadClass.SECONDARY,
                officialWidth,
                materialProfile(exactC3Support, ASPHALT),
                inside,
                outside,
                seed ^ 0x56335f4355525645L ^ 0x4f4646494349414cL
            )
            : requireSealedHorizontalPath(sealedRoads, "official_access");
        // Without a C3 surface Y the road is flat at the entrance cell height.
        officialPath = c3SurfaceYOrNull == null
            ? withRoadHeights(
                officialPath,
                entranceHeight,
                entranceHeight,
                exactC3Support
            )
            : withC3GatewayRoadHeights(locationId, officialPath, entranceHeight, c3SurfaceYOrNull);
        int officialIndex = paths.size();
        paths.add(officialPath);
        if (allowBridge && (inside.x() == outside.x() || inside.z() == outside.z())) {
            int length = Math.abs(outside.x() - inside.x()) + Math.abs(outside.z() - inside.z());
            // A 96-block run normally clears this 64-block minimum, unless the inside point is far
            // from the edge.
            if (length >= 64) {
                bridgeCandidates.add(new BridgeCandidate(officialIndex, officialPath, inside, outside, length));
            }
        }
        var bridges = allowBridge
            ? selectBridge(
                seed,
                locationId,
                zone,
                paths,
                bridgeCandidates,
                plotRects,
                elevation,
                exactC3Support
            )
            : List.<WorldBlueprintV3.BridgeSpec>of();
        if (allowBridge && bridges.isEmpty()) {
            var fallbackOutside = new WorldBlueprintV3.Point(
                edge.x() - direction.stepX() * entranceHalf,
                edge.z() - direction.stepZ() * entranceHalf
            );
            paths.set(officialIndex, withRoadHeights(
                WorldBlueprintV3Factory.curvedPath(
                    "official_access",
                    byCell.get(plan.roadNetwork().officialEntrance()),
                    "official_entrance",
                    WorldBlueprintV3.RoadClass.SECONDARY,
                    officialWidth,
                    materialProfile(exactC3Support, ASPHALT),
                    inside,
                    fallbackOutside,
                    seed ^ 0x56335f4355525645L ^ 0x4f4646494349414cL
                ),
                entranceHeight,
                entranceHeight,
                exactC3Support
            ));
        }
        // Every emitted path (public, access and official) must have exactly one sealed
        // counterpart.
        if (!sealedRoads.isEmpty() && sealedRoads.size() != paths.size()) {
            throw new IllegalStateException("sealed C3 horizontal road-path set differs from materialization");
        }
        // Recomputed so that bridge curves and the final official road count toward the bounds.
        // The entrance is then re-projected onto them.
        var bounds = unionBounds(plotRects.values(), paths, threeD);
        // Re-project the entrance onto the final built bounds.
        var playableEdge = switch (direction) {
            case NORTH -> new WorldBlueprintV3.Point(
                clamp(edge.x(), bounds.minX(), bounds.maxX()),
                bounds.minZ()
            );
            case SOUTH -> new WorldBlueprintV3.Point(
                clamp(edge.x(), bounds.minX(), bounds.maxX()),
                bounds.maxZ()
            );
            case WEST -> new WorldBlueprintV3.Point(
                bounds.minX(),
                clamp(edge.z(), bounds.minZ(), bounds.maxZ())
            );
            case EAST -> new WorldBlueprintV3.Point(
                bounds.maxX(),
                clamp(edge.z(), bounds.minZ(), bounds.maxZ())
            );
        };
        var plotIds = plan.buildings().stream()
            .map(building -> building.plot().id())
            .sorted()
            .collect(Collectors.toCollection(ArrayList::new));
        // Appended after sorting, so it is always the last plot id.
        plotIds.add("official_entrance");
        var plotEntrances = new HashMap<String, WorldBlueprintV3.Point>();
        for (var building : plan.buildings()) {
            // Every building must have an access segment, otherwise this throws a
            // NullPointerException with this message.
            var access = Objects.requireNonNull(
                plotAccess.get(building.plot().id()),
                "missing V3 building access"
            );
            plotEntrances.put(
                building.plot().id(),
                projectToEdge(
                    worldPoint(access.connector(), originX, originZ),
                    plotRects.get(building.plot().id())
                )
            );
        }
        return new RoadBuild(
            new WorldBlueprintV3.RoadGraphSpec(
                2,
                districts,
                plotIds,
                paths
            ),
            new WorldBlueprintV3.EntranceSpec(playableEdge, direction, direction.axis()),
            bounds,
            Map.copyOf(plotEntrances),
            bridges
        );
    }

    private static GridPos districtRepresentative(
        CityDistrictLayout.District district,
        Set<GridPos> primaryRoadCells,
        Set<GridPos> localAccessRoadCells,
        GridPos officialEntranceCell,
        Set<GridPos> claimedEndpoints
    ) {
        // Preference order: the smallest unclaimed primary-road endpoint, then the official
        // entrance cell if it lies in the district and is unclaimed, then the smallest unclaimed
        // access-road cell. Sorting keeps the choice independent of set iteration order.
        return district.roadCells().stream()
            .filter(primaryRoadCells::contains)
            .filter(cell -> !claimedEndpoints.contains(cell))
            .sorted()
            .findFirst()
            .or(() -> district.roadCells().contains(officialEntranceCell)
                && !claimedEndpoints.contains(officialEntranceCell)
                ? Optional.of(officialEntranceCell)
                : Optional.empty())
            .or(() -> district.roadCells().stream()
                .filter(localAccessRoadCells::contains)
                .filter(cell -> !claimedEndpoints.contains(cell))
                .sorted()
                .findFirst())
            .orElseThrow(() -> new IllegalStateException(
                "C3 district has no emitted local-road endpoint: " + district.id()
            ));
    }

    private static List<WorldBlueprintV3.BridgeSpec> selectBridge(
        long seed,
        String locationId,
        MacroZone zone,
        ArrayList<WorldBlueprintV3.RoadPath> paths,
        ArrayList<BridgeCandidate> candidates,
        Map<String, TerrainRegion.Rect> plotRects,
        int deckElevation,
        boolean exactC3Support
    ) {
        // Candidates are ordered by path id, so the same seed picks the same bridge. The first
        // candidate that passes every check wins, and at most one bridge is made.
        candidates.sort(Comparator.comparing(candidate -> candidate.path().id()));
        for (var candidate : candidates) {
            long choice = CityWorldV3Math.mix64(
                seed ^ 0x56335f4252494447L ^ zone.progressionIndex() * 0x9e3779b97f4a7c15L
                    ^ candidate.path().id().hashCode()
            );
            // The span is 12 to 20 blocks.
            int span = 12 + Math.floorMod((int) choice, 9);
            // The road must extend at least 28 blocks beyond the span, about 14 per side, to fit
            // the 8-block run-in and run-out plus a bend.
            if (candidate.lengthBlocks() < span + 28) {
                continue;
            }
            boolean horizontal = candidate.start().z() == candidate.end().z();
            int absoluteStart = horizontal
                ? candidate.start().x()
                : candidate.start().z();
            int absoluteEnd = horizontal
                ? candidate.end().x()
                : candidate.end().z();
            int direction = Integer.signum(absoluteEnd - absoluteStart);
            // The span is centred on the road and covers span + 1 blocks. For example, start 0,
            // end 60 and span 15 give spanStart 22 and spanEnd 38. Reversed endpoints give the
            // same values.
            int spanStart = absoluteStart
                + (absoluteEnd - absoluteStart) / 2
                - span / 2
                - 1;
            int spanEnd = spanStart + span + 1;
            int fixed = horizontal ? candidate.start().z() : candidate.start().x();
            // The half-width is 30 to 44 blocks on each side of the road axis. Along the road, the
            // bounds reach 6 blocks beyond each span end.
            int bridgeWidth = 30 + Math.floorMod((int) (choice >>> 16), 15);
            var bounds = horizontal
                ? new WorldBlueprintV3.Bounds(
                    spanStart - 6,
                    fixed - bridgeWidth,
                    spanEnd + 6,
                    fixed + bridgeWidth
                )
                : new WorldBlueprintV3.Bounds(
                    fixed - bridgeWidth,
                    spanStart - 6,
                    fixed + bridgeWidth,
                    spanEnd + 6
                );
            // Passing the candidate's own path index leaves that path out of the road check. A hit
            // in either check skips the candidate.
            if (intersectsAnyLot(bounds, plotRects, 3)
                || intersectsOtherRoad(paths, candidate.pathIndex(), bounds, 2)) {
                continue;
            }
            // spanP1 is the span end reached first when travelling from start to end.
            var spanP1 = horizontal
                ? new WorldBlueprintV3.Point(direction > 0 ? spanStart : spanEnd, fixed)
                : new WorldBlueprintV3.Point(fixed, direction > 0 ? spanStart : spanEnd);
            var spanP2 = horizontal
                ? new WorldBlueprintV3.Point(direction > 0 ? spanEnd : spanStart, fixed)
                : new WorldBlueprintV3.Point(fixed, direction > 0 ? spanEnd : spanStart);
            WorldBlueprintV3.RoadPath curve;
            // A rejected curve only drops this candidate. The loop then tries the next one.
            try {
                curve = bridgeCurve(
                    candidate.path(),
                    candidate.start(),
                    candidate.end(),
                    spanP1,
                    spanP2,
                    choice,
                    exactC3Support
                );
            } catch (IllegalArgumentException | IllegalStateException rejected) {
                continue;
            }
            var terrainBridge = bridgeGeometry(
                locationId,
                curve,
                spanP1,
                spanP2,
                deckElevation,
                span,
                choice
            );
            long bridgeSeed = CityWorldV3Math.mix64(choice ^ 0x4348414e4e454cL);
            // A mixed value of zero is replaced by a fixed non-zero seed, so a spec never carries
            // seed 0.
            if (bridgeSeed == 0L) {
                bridgeSeed = 7640891576956012809L;
            }
            var spec = new WorldBlueprintV3.BridgeSpec(
                terrainBridge.id(),
                locationId,
                curve.id(),
                bounds,
                bridgeSeed,
                terrainBridge
            );
            // The caller's list is changed in place, so the chosen road becomes the bridge curve.
            paths.set(candidate.pathIndex(), curve);
            return List.of(spec);
        }
        return List.of();
    }

    private static WorldBlueprintV3.RoadPath bridgeCurve(
        WorldBlueprintV3.RoadPath source,
        WorldBlueprintV3.Point original,
        WorldBlueprintV3.Point other,
        WorldBlueprintV3.Point spanStart,
        WorldBlueprintV3.Point spanEnd,
        long seed,
        boolean exactC3Support
    ) {
        boolean horizontal = original.z() == other.z();
        int direction = horizontal
            ? Integer.signum(other.x() - original.x())
            : Integer.signum(other.z() - original.z());
        // bend0 uses +side and bend1 uses -side, so the road swings to one side before the span
        // and to the other after it.
        int side = (CityWorldV3Math.mix64(seed ^ 0x56335f4355525645L) & 1L) == 0L ? 4 : -4;
        var runIn = horizontal
            ? new WorldBlueprintV3.Point(spanStart.x() - direction * 8, spanStart.z())
            : new WorldBlueprintV3.Point(spanStart.x(), spanStart.z() - direction * 8);
        var runOut = horizontal
            ? new WorldBlueprintV3.Point(spanEnd.x() + direction * 8, spanEnd.z())
            : new WorldBlueprintV3.Point(spanEnd.x(), spanEnd.z() + direction * 8);
        // bend0 lies halfway between the start and the run-in. bend1 lies halfway between the
        // run-out and the end.
        var bend0 = horizontal
            ? new WorldBlueprintV3.Point(
                original.x() + (runIn.x() - original.x()) / 2,
                original.z() + side
            )
            : new WorldBlueprintV3.Point(
                original.x() + side,
                original.z() + (runIn.z() - original.z()) / 2
            );
        var bend1 = horizontal
            ? new WorldBlueprintV3.Point(
                runOut.x() + (other.x() - runOut.x()) / 2,
                other.z() - side
            )
            : new WorldBlueprintV3.Point(
                other.x() - side,
                runOut.z() + (other.z() - runOut.z()) / 2
            );
        // The order of points is original, bend0, run-in, span, run-out, bend1, other, so the path
        // still runs from the source's start to its end.
        var points = new ArrayList<WorldBlueprintV3.Point>(8);
        addDistinct(points, original);
        addDistinct(points, bend0);
        addDistinct(points, runIn);
        addDistinct(points, spanStart);
        addDistinct(points, spanEnd);
        addDistinct(points, runOut);
        addDistinct(points, bend1);
        addDistinct(points, other);
        var path = new WorldBlueprintV3.RoadPath(
            source.id(),
            source.fromNodeId(),
            source.toNodeId(),
            source.roadClass(),
            source.widthBlocks(),
            source.materialProfile(),
            points
        );
        if (exactC3Support) {
            // Exact mode needs a dense profile with one sample per horizontal block plus one. Only
            // its first and last values carry over to the new curve.
            if (source.surfaceHalfYProfile().size() != source.horizontalBlocks() + 1) {
                throw new IllegalStateException("C3 bridge source road has no dense halfY profile");
            }
            return withC3BridgeRoadHeights(
                path,
                source.surfaceHalfYProfile().getFirst(),
                source.surfaceHalfYProfile().getLast(),
                spanStart,
                spanEnd
            );
        }
        if (source.firstAirYProfile().isEmpty()) {
            throw new IllegalStateException("bridge source road has no persisted heights");
        }
        return withRoadHeights(
            path,
            source.firstAirYProfile().getFirst(),
            source.firstAirYProfile().getLast(),
            false
        );
    }

    private record BridgeCandidate(
        int pathIndex,
        WorldBlueprintV3.RoadPath path,
        WorldBlueprintV3.Point start,
        WorldBlueprintV3.Point end,
        int lengthBlocks
    ) {
    }

}

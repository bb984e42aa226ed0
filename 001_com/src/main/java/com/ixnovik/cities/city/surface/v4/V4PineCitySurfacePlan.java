/*
 * Builds the block writes that pave a city's surface chunk by chunk, for capitals of every biome
 * role and for additional natural settlements. The factories turn each street, plaza, parking,
 * park, footpath and building-footprint chunk of a persisted layout into a logical tile. They
 * check each building against the pinned inventory and merge level building approaches, parking
 * entrances and road terminals into a per-chunk index of authored writes. The constructor assigns
 * public-space variants, indexes tiles under the destination chunks their offset footprint
 * touches, and checks every surface write against the bound final terrain. writesForChunk
 * regenerates the overlapping tiles, shifts and clips them, then overlays the authored writes.
 */
package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.gateway.NaturalSettlementGatewayTerminals;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityTerrainPlan;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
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
import java.util.Set;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Immutable, chunk-local surface plan for every V4 Pine settlement role. */
public final class V4PineCitySurfacePlan implements V4CapitalSurfacePlan {
    /**
     * Chunk edge length in blocks; chunk math here divides by it with floorDiv, so negative
     * coordinates land in the right chunk.
     */
    private static final int CHUNK_SIZE = 16;
    /**
     * Local coordinate of a street's axis. With laterals -6..6, a 13-block road spans local 1..13,
     * leaving columns 0, 14 and 15 outside it.
     */
    private static final int ROAD_CENTER = 7;
    /**
     * Depth of a dead end's closing band. The loop runs from WALK_BAND - 2 to WALK_BAND, so the
     * band is three rows at 1, 2 and 3 blocks past the center.
     */
    private static final int WALK_BAND = 3;
    /**
     * Sorts writes by y, then x, then z, then layer ordinal, then owner, so each chunk list comes
     * out in a fixed order however its map was iterated. Because y comes first, the stone support
     * row below the surface precedes the surface row and the air and props above it.
     */
    private static final Comparator<SurfaceWrite> WRITE_ORDER = (left, right) -> {
        CityBlockPoint a = left.position();
        CityBlockPoint b = right.position();
        int value = Integer.compare(a.y(), b.y());
        value = value != 0 ? value : Integer.compare(a.x(), b.x());
        value = value != 0 ? value : Integer.compare(a.z(), b.z());
        value = value != 0 ? value
                : Integer.compare(left.layer().ordinal(), right.layer().ordinal());
        return value != 0 ? value : left.ownerId().compareTo(right.ownerId());
    };

    /** Write layers: stone support below, the walkable surface, air clearance, and decoration. */
    public enum Layer { SUPPORT, SURFACE, CLEARANCE, DECORATION }
    /**
     * Whether a surface block is fixed or adaptable natural ground. SurfaceWrite allows
     * ADAPTABLE_NATURAL only on the surface layer of PARK, FOOTPATH and BUILDING_PADDING writes.
     */
    public enum GroundRole { FIXED, ADAPTABLE_NATURAL }
    /**
     * Kinds carried by writes. PARKING_ACCESS and BUILDING_APPROACH come only from authored
     * writes; the rest come from the logical tile of the same name.
     */
    public enum V4SurfaceKind
            { STREET, PLAZA, PARKING, PARKING_ACCESS, PARK, FOOTPATH, BUILDING_PADDING,
                    BUILDING_APPROACH }

    /** Half-open block bounds of a one-chunk X/Z tile. */
    public record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
        /**
         * floorDiv rounds toward negative infinity, so block x = -1 and x = -16 both map to chunk
         * -1, where plain division would give 0 and -1.
         */
        public static ChunkKey from(CityBlockPoint point) {
            Objects.requireNonNull(point, "surface position");
            return new ChunkKey(Math.floorDiv(point.x(), CHUNK_SIZE),
                    Math.floorDiv(point.z(), CHUNK_SIZE));
        }

        /**
         * multiplyExact throws rather than wrapping when the chunk index is too large for its
         * block coordinate to fit in an int.
         */
        public int minBlockX() { return Math.multiplyExact(x, CHUNK_SIZE); }
        public int minBlockZ() { return Math.multiplyExact(z, CHUNK_SIZE); }

        /**
         * Uses the same floorDiv rule as from, so contains(p) holds exactly when from(p) equals
         * this key.
         */
        public boolean contains(CityBlockPoint point) {
            return Math.floorDiv(point.x(), CHUNK_SIZE) == x
                    && Math.floorDiv(point.z(), CHUNK_SIZE) == z;
        }

        /**
         * Orders by z first and then x. Destination tile lists are sorted by this, so the tiles in
         * one chunk list go row by row.
         */
        @Override
        public int compareTo(ChunkKey other) {
            int value = Integer.compare(z, other.z);
            return value != 0 ? value : Integer.compare(x, other.x);
        }
    }

    /** One state at one generated coordinate. */
    public record SurfaceWrite(CityBlockPoint position, BlockState state, String ownerId,
                               V4SurfaceKind kind, Layer layer, GroundRole groundRole,
                               V4CityRoadPalette.SurfaceRole
                                       roadRole) {
        /**
         * Shorthand for the canonical constructor with GroundRole.FIXED.
         */
        public SurfaceWrite(CityBlockPoint position, BlockState state, String ownerId,
                V4SurfaceKind kind, Layer layer,
                V4CityRoadPalette.SurfaceRole roadRole) {
            this(position, state, ownerId, kind, layer, GroundRole.FIXED, roadRole);
        }

        public SurfaceWrite(CityBlockPoint position, BlockState state, String ownerId,
                V4SurfaceKind kind, Layer layer, GroundRole groundRole,
                V4CityRoadPalette.SurfaceRole roadRole) {
            // The checks below fix the layer rules that later steps rely on: support is stone, air
            // appears on exactly the clearance layer, a road role exists exactly on street surface
            // writes, and adaptable ground occurs only on natural-looking surfaces.
            Objects.requireNonNull(position, "surface write position");
            Objects.requireNonNull(state, "surface block state");
            // requireOwner rejects null and any id without the b7_cities: prefix and returns the
            // id, so the stored owner is the validated one.
            ownerId = requireOwner(ownerId);
            Objects.requireNonNull(kind, "surface geometry kind");
            Objects.requireNonNull(layer, "surface write layer");
            Objects.requireNonNull(groundRole, "surface ground role");
            if (layer == Layer.SUPPORT && !state.equals(Blocks.STONE.defaultBlockState())) {
                throw new IllegalArgumentException("V4 support is not stone");
            }
            // The rule runs both ways: a clearance write must be air and any other layer must not
            // be. Decoration written at clearance heights therefore has to change its layer too,
            // as replaceClearance does.
            if ((layer == Layer.CLEARANCE) != state.isAir()) {
                throw new IllegalArgumentException("Only the explicit clearance layer may write air");
            }
            // Approach, parking-access and public writes therefore carry a null road role. So does
            // a street write on the support, clearance or decoration layer.
            if ((roadRole != null) != (kind == V4SurfaceKind.STREET && layer == Layer.SURFACE)) {
                throw new IllegalArgumentException("Road role is missing or attached to a non-road surface write");
            }
            // For example, a PARK surface write may be ADAPTABLE_NATURAL, but a PLAZA surface
            // write or a PARK support block may not.
            if (groundRole == GroundRole.ADAPTABLE_NATURAL && (layer != Layer.SURFACE
                    || (kind != V4SurfaceKind.PARK && kind != V4SurfaceKind.FOOTPATH
                            && kind != V4SurfaceKind.BUILDING_PADDING))) {
                throw new IllegalArgumentException("Adaptable natural ground is attached to a fixed surface role");
            }
            this.position = position;
            this.state = state;
            this.ownerId = ownerId;
            this.kind = kind;
            this.layer = layer;
            this.groundRole = groundRole;
            this.roadRole = roadRole;
        }
    }

    /**
     * Kind of a logical one-chunk tile; logicalTileWrites picks one generator per kind.
     */
    enum TileKind { STREET, PLAZA, PARKING, PARK, FOOTPATH, BUILDING_PADDING }

    private final String cityId;
    private final DtcBiomeRole biomeRole;
    /**
     * groundY is the single surface height of the whole plan. The layout offsets shift every tile
     * write from logical to destination block coordinates.
     */
    private final int groundY, layoutOffsetX, layoutOffsetZ;
    private final V4CapitalGroundPalette groundPalette;
    /**
     * Maps each destination chunk to the tiles whose shifted 16x16 footprint overlaps it, sorted
     * by logical chunk. With an offset that is not a multiple of 16, one tile appears under up to
     * four keys.
     */
    private final Map<ChunkKey, List<PlacedTile>> tilesByDestination;
    /**
     * Authored writes (building approaches, parking entrances, road terminals) already in
     * destination coordinates. immutableWriteIndex checks that each list lies inside its key
     * chunk.
     */
    private final Map<ChunkKey, List<SurfaceWrite>> approaches;
    /**
     * Variant per logical chunk as returned by V4PublicSpaceProps.assignVariants; variantOf looks
     * it up for plaza and park tiles.
     */
    private final Map<Long, Integer> publicVariants;

    /**
     * Capital form: wraps the capital terrain plan into the binding that the main constructor
     * checks surface writes against.
     */
    private V4PineCitySurfacePlan(String cityId, DtcBiomeRole biomeRole, int groundY,
                                  int layoutOffsetX, int layoutOffsetZ,
                                  V4CapitalGroundPalette groundPalette, Map<ChunkKey, Tile> tiles,
                                  Map<ChunkKey, List<SurfaceWrite>> approaches,
                                  CapitalTerrainPlanV4 terrainPlan) {
        this(cityId, biomeRole, groundY, layoutOffsetX, layoutOffsetZ, groundPalette, tiles,
                approaches, capitalTerrainBinding(terrainPlan));
    }

    /**
     * Field order matters here. groundY, the offsets, the palette and publicVariants must be set
     * before validateTerrainBinding, because it regenerates every tile's writes through
     * translatedTileWrites and variantOf.
     */
    private V4PineCitySurfacePlan(String cityId, DtcBiomeRole biomeRole, int groundY,
            int layoutOffsetX, int layoutOffsetZ, V4CapitalGroundPalette groundPalette,
            Map<ChunkKey, Tile> tiles, Map<ChunkKey, List<SurfaceWrite>> approaches,
            FinalTerrainBinding terrainBinding) {
        this.cityId = requireOwner(cityId);
        this.biomeRole = Objects.requireNonNull(biomeRole, "capital biome role");
        requireVerticalRoom(groundY);
        this.groundY = groundY;
        this.layoutOffsetX = layoutOffsetX;
        this.layoutOffsetZ = layoutOffsetZ;
        this.groundPalette = Objects.requireNonNull(groundPalette, "capital ground palette");
        // The palette must have been built for the same role that the plan is bound to.
        if (this.groundPalette.biomeRole() != biomeRole) {
            throw new IllegalArgumentException("V4 capital ground palette is bound to another biome role");
        }
        // Map.copyOf rejects null keys and values and freezes the tiles for the rest of
        // construction.
        Map<ChunkKey, Tile> logicalTiles = Map.copyOf(
                Objects.requireNonNull(tiles, "logical surface tile index"));
        // All logical tiles go to assignVariants in one call, keyed by absolute logical chunk
        // rather than by destination chunk.
        List<V4PublicSpaceProps.PublicTile> groundTiles = new java.util.ArrayList<>();
        logicalTiles.forEach((key, tile) -> groundTiles.add(new V4PublicSpaceProps.PublicTile(
                key.x(), key.z(), tile.kind(), tile.ownerId(), tile.plazaStreetSides())));
        this.publicVariants = Map.copyOf(V4PublicSpaceProps.assignVariants(groundTiles));
        // Destination indexing applies the layout offsets; the logical tiles themselves stay keyed
        // by logical chunk.
        this.tilesByDestination = indexDestinationTiles(logicalTiles, layoutOffsetX, layoutOffsetZ);
        this.approaches = immutableWriteIndex(approaches);
        // Last step: every surface-layer write of every tile, at its destination position, and
        // every authored surface write must sit on a reserved column whose target ground equals
        // groundY, or construction throws.
        validateTerrainBinding(logicalTiles, this.approaches, Objects.requireNonNull(
                terrainBinding, "bound final terrain profile"));
    }

    /** Pine entry point using the Pine compatibility ground palette. */
    public static V4PineCitySurfacePlan from(PineCapitalLayoutV4 layoutV4,
                                             List<CityBuildingCandidate> buildingInventory,
                                             CapitalTerrainPlanV4 terrainPlan) {
        // requireRole fetches the Pine role layout. The call goes to the private fromRole
        // overload, so it does not loop back through the public fromRole.
        PineCapitalLayoutV4 layout = Objects.requireNonNull(layoutV4, "V4 capital layout");
        return fromRole(layout, layout.requireRole(DtcBiomeRole.PINE_FOREST),
                buildingInventory, terrainPlan, V4CapitalGroundPalette.pineCompatibility());
    }

    /** Entry point for every capital role. Pine keeps its compatibility palette; the other roles
     * use a palette derived from their city surface geometry. */
    public static V4PineCitySurfacePlan fromRole(PineCapitalLayoutV4 layoutV4, DtcBiomeRole biomeRole,
                                                 List<CityBuildingCandidate> buildingInventory,
                                                 CapitalTerrainPlanV4 terrainPlan) {
        // Pine is routed through from so it keeps the compatibility palette; any other role gets a
        // palette derived from its own surface geometry.
        PineCapitalLayoutV4 layout = Objects.requireNonNull(layoutV4, "V4 capital layout");
        DtcBiomeRole role = Objects.requireNonNull(biomeRole, "capital biome role");
        if (role == DtcBiomeRole.PINE_FOREST) {
            return from(layout, buildingInventory, terrainPlan);
        }
        return fromRole(layout, layout.requireRole(role), buildingInventory, terrainPlan,
                V4CapitalGroundPalette.fromCitySurfaceGeometry(role));
    }

    /**
     * Builds one plan per role that has both layout detail and a terrain plan. The two role sets
     * must be equal, so an absent or extra terrain plan throws before any plan is built. Roles are
     * then visited in DtcBiomeRole.ordered() order and collected into an EnumMap for the index.
     */
    public static V4CapitalSurfacePlanIndex fromAvailableRoles(
            PineCapitalLayoutV4 layoutV4, List<CityBuildingCandidate> buildingInventory,
            Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlansByRole) {
        PineCapitalLayoutV4 layout = Objects.requireNonNull(layoutV4, "V4 capital layout");
        Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans = Map.copyOf(
                Objects.requireNonNull(terrainPlansByRole, "V4 capital terrain plans"));
        if (!terrainPlans.keySet().equals(layout.capitalLayoutsByRole().keySet())) {
            throw new IllegalArgumentException(
                    "V4 surface roles differ from available layout/terrain detail");
        }
        Map<DtcBiomeRole, V4CapitalSurfacePlan> plans = new EnumMap<>(DtcBiomeRole.class);
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            CapitalTerrainPlanV4 terrain = terrainPlans.get(role);
            if (terrain != null) {
                plans.put(role, fromRole(layout, role, buildingInventory, terrain));
            }
        }
        return V4CapitalSurfacePlanIndex.of(plans);
    }

    /**
     * Additional-settlement form. It runs the same tile and approach pipeline as a capital, but
     * with zero layout offset, gateway terminals taken from the terrain plan instead of gateway
     * axes, and terminal road writes added to the authored index.
     */
    public static V4PineCitySurfacePlan fromNatural(NaturalSettlementLayout layout,
            List<CityBuildingCandidate> buildingInventory,
            DtcV4AdditionalCityTerrainPlan terrainPlan) {
        NaturalSettlementLayout persisted = Objects.requireNonNull(layout, "persisted additional-city layout");
        DtcV4AdditionalCityTerrainPlan bound = Objects.requireNonNull(terrainPlan,
                "bound additional-city terrain plan");
        // The terrain plan must share the world seed and hand back this very layout object for the
        // city id. The test is by reference, so an equal but different instance also fails.
        if (bound.worldSeed() != persisted.worldSeed() || bound.requireLayout(persisted.cityId()) != persisted) {
            throw new IllegalArgumentException(
                    "Additional-city surface is not bound to the exact persisted layout");
        }
        int groundY = persisted.cityGroundY();
        requireVerticalRoom(groundY);
        Map<String, CityBuildingCandidate> inventory = exactInventory(buildingInventory);
        List<NaturalSettlementGatewayTerminals.Terminal> terminals = bound.gatewayTerminals(persisted.cityId());
        // Groups terminal sides by local street chunk, so a street chunk that ends at a terminal
        // gets an arm toward it even without a street neighbour there.
        Map<CityChunk, EnumSet<PrimaryTraderSite.Direction>> terminalDirections = new HashMap<>();
        for (NaturalSettlementGatewayTerminals.Terminal terminal : terminals) {
            terminalDirections.computeIfAbsent(terminal.localStreet(),
                    ignored -> EnumSet.noneOf(PrimaryTraderSite.Direction.class)).add(terminal.direction());
        }

        // Tiles are inserted in a fixed order: streets, plazas, parking, parks, footpaths, then
        // building footprints, each group sorted. put throws if any chunk is claimed twice, so
        // these categories must not overlap.
        LinkedHashMap<ChunkKey, Tile> tiles = new LinkedHashMap<>();
        Set<CityChunk> noExclusions = Set.of();
        // Sorting keeps insertion order and owner ids independent of the persisted set's iteration
        // order.
        for (CityChunk chunk : persisted.streets().stream().sorted().toList()) {
            EnumSet<PrimaryTraderSite.Direction> directions = connectedStreetDirections(
                    persisted.streets(), chunk, noExclusions);
            directions.addAll(terminalDirections.getOrDefault(chunk,
                    EnumSet.noneOf(PrimaryTraderSite.Direction.class)));
            // streetTile cannot draw a street with no arm, so an isolated street chunk with no
            // terminal is rejected here.
            if (directions.isEmpty()) {
                throw new IllegalArgumentException("Persisted additional-city street has no connected arm: " + chunk);
            }
            put(tiles, persisted, chunk, new Tile(TileKind.STREET,
                    persisted.cityId() + "/street/" + chunk.x() + "/" + chunk.z(), Set.copyOf(directions),
                    Map.of(), null, null));
        }
        // A plaza's street sides are its neighbours in the street set; they are passed on to its
        // ground and prop lookups.
        for (CityChunk chunk : persisted.plazas().stream().sorted().toList()) {
            put(tiles, persisted, chunk, plazaSurfaceTile(persisted.cityId(), chunk,
                    connectedStreetDirections(persisted.streets(), chunk, Set.of())));
        }
        // No streets are excluded here, so every neighbouring street side is both a public and a
        // vehicle access, and indexParkingAccesses writes an entrance into each of them.
        for (CityChunk chunk : persisted.parking().stream().sorted().toList()) {
            ParkingAccess access = parkingAccess(persisted.streets(), persisted.footpaths(), chunk, Set.of());
            put(tiles, persisted, chunk, parkingSurfaceTile(persisted.cityId(), chunk, access));
        }
        for (CityChunk chunk : persisted.parks().stream().sorted().toList()) {
            put(tiles, persisted, chunk, publicTile(persisted.cityId(), chunk, TileKind.PARK));
        }
        for (CityChunk chunk : persisted.footpaths().stream().sorted().toList()) {
            put(tiles, persisted, chunk, publicTile(persisted.cityId(), chunk, TileKind.FOOTPATH));
        }

        List<BuildingRoadConnectionPlanner.ConnectionPlan> approaches = new java.util.ArrayList<>();
        // Approaches are planned on the settlement's ground plane; the flatness check below
        // requires each planned cell to report five clearance blocks.
        BuildingRoadConnectionPlanner.RoadGeometry roadGeometry =
                new BuildingRoadConnectionPlanner.RoadGeometry("b7_cities:owned_test_road", persisted.cityGroundY(), 8, 3, 5, true);
        for (CityBuildingPlacement placement : persisted.buildings()) {
            CityBuildingCandidate candidate = inventory.get(placement.buildingId());
            // Placing the catalog candidate at the persisted top-left must reproduce the persisted
            // placement exactly; an unknown building id or any difference throws.
            if (candidate == null || !candidate.place(placement.placementId(), placement.topLeft()).equals(placement)) {
                throw new IllegalArgumentException("Additional-city placement differs from the pinned catalog candidate: "
                        + placement.placementId());
            }
            // Every footprint chunk becomes padding owned by the placement id. A footprint chunk
            // already used by a public tile or another building throws in put.
            for (CityChunk chunk : placement.footprint()) {
                put(tiles, persisted, chunk, new Tile(TileKind.BUILDING_PADDING, placement.placementId(),
                        Set.of(), Map.of(), placement, candidate));
            }
            // Plans the approach from the footprint to the persisted streets around the settlement
            // center; an empty result means the building has no road connection, and it throws.
            BuildingRoadConnectionPlanner.ConnectionPlan approach = BuildingRoadConnectionPlanner.plan(candidate,
                    placement, persisted.centerChunkX(), persisted.centerChunkZ(), persisted.streets(), roadGeometry)
                    .orElseThrow(() -> new IllegalArgumentException("Persisted additional-city building lost its authored road access: "
                            + placement.placementId()));
            // Accepts the approach only if every generated cell is LEVEL, exactly on groundY, with
            // five clearance blocks, matching the flat columns that indexApproaches writes.
            boolean flat = approach.generatedSurfaceCells().stream().allMatch(cell -> cell.kind()
                    == BuildingRoadConnectionPlanner.SurfaceKind.LEVEL
                    && cell.position().y() == groundY && cell.clearanceBlocks() == 5);
            if (!flat) {
                throw new IllegalArgumentException("Additional-city approach is not level on its construction plane: "
                        + placement.placementId());
            }
            approaches.add(approach);
        }
        // As on a capital's gateway band, every authored column on a terminal's last city plane is
        // dropped, so the plane keeps the street's exact 3-7-3 road that the gateway contract reads.
        Set<HorizontalColumn> terminalPlanes = new HashSet<>();
        for (NaturalSettlementGatewayTerminals.Terminal terminal : terminals) {
            // Thirteen lateral positions, the same width as a street's -6..6 road band.
            for (int lateral = 0; lateral < 13; lateral++) {
                NaturalSettlementGatewayTerminals.Column column = terminal.point(terminal.lastCityStation(), lateral);
                terminalPlanes.add(new HorizontalColumn(column.x(), column.z()));
            }
        }
        // Approaches and parking entrances are merged first: identical overlaps are allowed and
        // differing ones throw. Then every write in a terminal-plane column is removed, support
        // and clearance included.
        Map<ChunkKey, List<SurfaceWrite>> writes = withoutHorizontalColumns(mergeWriteIndexes(
                indexApproaches(approaches, 0, 0), indexParkingAccesses(tiles, groundY, 0, 0)), terminalPlanes);
        // The offset is zero here, so destination chunks equal logical chunks.
        Map<ChunkKey, List<PlacedTile>> visibleTiles = indexDestinationTiles(tiles, 0, 0);
        // Only approaches and parking entrances are checked. Terminal writes are merged afterwards
        // and may lie in chunks with no tile, which indexedChunks then reports.
        if (writes.keySet().stream().anyMatch(key -> !visibleTiles.containsKey(key))) {
            throw new IllegalArgumentException("Additional-city authored approach escaped its persisted city shape");
        }
        Map<ChunkKey, List<SurfaceWrite>> completeWrites = mergeWriteIndexes(
                writes, indexNaturalGatewayTerminals(terminals, groundY));
        // Pine settlements reuse the compatibility palette as Pine capitals do; other roles derive
        // one from their surface geometry.
        return new V4PineCitySurfacePlan(persisted.cityId(), persisted.biomeRole(), persisted.cityGroundY(),
                0, 0, persisted.biomeRole() == DtcBiomeRole.PINE_FOREST
                        ? V4CapitalGroundPalette.pineCompatibility()
                        : V4CapitalGroundPalette.fromCitySurfaceGeometry(persisted.biomeRole()),
                tiles, completeWrites, additionalTerrainBinding(bound, persisted));
    }

    /**
     * Writes each terminal's road as full columns: nine stations starting at its first owned
     * station, each thirteen columns wide, placed by the terminal's own point geometry.
     * Overlapping terminals may share columns only when their writes are compatible. Results are
     * grouped by the chunk each column falls in and sorted.
     */
    private static Map<ChunkKey, List<SurfaceWrite>> indexNaturalGatewayTerminals(
            List<NaturalSettlementGatewayTerminals.Terminal> terminals, int groundY) {
        Map<ChunkKey, Map<CityBlockPoint, SurfaceWrite>> indexed = new HashMap<>();
        for (NaturalSettlementGatewayTerminals.Terminal terminal : terminals) {
            // Every write here uses groundY, so a terminal reporting any other height throws.
            if (terminal.groundY() != groundY) {
                throw new IllegalArgumentException(
                        "Natural-city Road terminal differs from the persisted construction plane");
            }
            // The owner id reads cityId/road_terminal/<direction>/<street x>/<street z>; it passes
            // requireOwner only when the city id carries the owner prefix.
            String ownerId = terminal.cityId() + "/road_terminal/"
                    + terminal.direction().name().toLowerCase(Locale.ROOT) + "/"
                    + terminal.localStreet().x() + "/" + terminal.localStreet().z();
            // Stations increase for EAST and SOUTH terminals and decrease for NORTH and WEST. For
            // example, first owned station 40 on a WEST terminal gives stations 40 down to 32.
            int orthogonalStep = terminal.direction() == PrimaryTraderSite.Direction.EAST
                    || terminal.direction() == PrimaryTraderSite.Direction.SOUTH ? 1 : -1;
            for (int alongOffset = 0; alongOffset < 9; alongOffset++) {
                int along = Math.addExact(terminal.firstOwnedStation(),
                        Math.multiplyExact(orthogonalStep, alongOffset));
                for (int lateralOffset = 0; lateralOffset < 13; lateralOffset++) {
                    NaturalSettlementGatewayTerminals.Column column =
                            terminal.point(along, lateralOffset);
                    // Lateral offset 0..12 becomes -6..6, so offset 6 is the centerline, matching
                    // streetTile's band.
                    V4CityRoadPalette.SurfaceRole role = V4CityRoadPalette.roleAtLateral(lateralOffset - 6);
                    // The center marking state is chosen from the coordinate along travel: z for
                    // north-south terminals and x for east-west ones, as streetTile does for
                    // straight streets.
                    int coordinate =
                            terminal.direction() == PrimaryTraderSite.Direction.NORTH
                                    || terminal.direction() == PrimaryTraderSite.Direction.SOUTH
                                    ? column.z() : column.x();
                    BlockState state = role == V4CityRoadPalette.SurfaceRole.CENTER_MARKING
                            ? V4CityRoadPalette.centerMarkingState(coordinate)
                            : V4CityRoadPalette.state(role, column.x(), column.z());
                    List<SurfaceWrite> candidateWrites = new java.util.ArrayList<>();
                    addColumn(candidateWrites, column.x(), column.z(), groundY, state, ownerId,
                            V4SurfaceKind.STREET, role);
                    // Keyed by the chunk of the column itself, so a terminal that crosses a chunk
                    // edge spreads over several keys.
                    Map<CityBlockPoint, SurfaceWrite> writes = indexed.computeIfAbsent(
                            new ChunkKey(Math.floorDiv(column.x(), CHUNK_SIZE),
                                    Math.floorDiv(column.z(), CHUNK_SIZE)), ignored -> new HashMap<>());
                    for (SurfaceWrite candidate : candidateWrites) {
                        // putIfAbsent keeps the first write. A second one at the same position is
                        // accepted only if compatible, which ignores owner, kind and road role.
                        SurfaceWrite previous = writes.putIfAbsent(candidate.position(), candidate);
                        if (previous != null && !compatible(previous, candidate)) {
                            throw new IllegalArgumentException(
                                    "Natural-city Road terminals overlap incompatibly at "
                                            + candidate.position());
                        }
                    }
                }
            }
        }
        HashMap<ChunkKey, List<SurfaceWrite>> byChunk = new HashMap<>();
        indexed.forEach((key, writes) -> byChunk.put(key, ordered(new ArrayList<>(writes.values()))));
        return Map.copyOf(byChunk);
    }

    /**
     * Capital form for one role. It checks that the role, city and terrain plan describe the same
     * settlement, then builds the logical tiles with gateway overhang streets left out. It plans
     * building approaches, merges them with parking entrances, strips the gateway columns, and
     * hands everything to the constructor with the role's layout offset.
     */
    private static V4PineCitySurfacePlan fromRole(PineCapitalLayoutV4 layoutV4,
                                                  PineCapitalLayoutV4.RoleLayout role,
                                                  List<CityBuildingCandidate> buildingInventory,
                                                  CapitalTerrainPlanV4 terrainPlan,
                                                  V4CapitalGroundPalette groundPalette) {
        CapitalTerrainPlanV4 boundTerrain = Objects.requireNonNull(terrainPlan,
                "bound V4 capital terrain plan");
        CapitalCity city = role.city();
        // The role's ground height must equal the city's, and the city must be one of the full
        // layout's capitals.
        if (city.cityGroundY() != role.groundY() || !layoutV4.fullLayout().capitals().contains(city)) {
            throw new IllegalArgumentException("V4 surface plan differs from the bound settlement layout");
        }
        requireVerticalRoom(role.groundY());
        // The terrain must match the role on center, surface height and biome id, and the layout
        // on its regional plan root hash, so a plan for another role or another regional plan is
        // rejected.
        if (boundTerrain.centerX() != role.centerX() || boundTerrain.centerZ() != role.centerZ()
                || boundTerrain.citySurfaceY() != role.groundY()
                || !boundTerrain.biomeId().equals(role.role().identifier().toString())
                || !boundTerrain.regionalPlanRootSha256().equals(layoutV4.regionalPlanRootSha256())) {
            throw new IllegalArgumentException(
                    "V4 surface plan differs from the bound final terrain profile");
        }

        Map<String, CityBuildingCandidate> inventory = exactInventory(buildingInventory);
        // Gateway directions add an outward arm to each axis's last local street chunk; the limits
        // later clip that tile at the gateway's inner edge.
        GatewayTerminals gateway = gatewayTerminals(role);
        Map<CityChunk, EnumSet<PrimaryTraderSite.Direction>> gatewayDirections =
                gateway.directions();
        // Street chunks beyond each gateway's last local street are dropped. No street tile is
        // drawn past the gateway, and the chunk before it gets an arm that way only from the
        // gateway direction itself.
        Set<CityChunk> gatewayOverhangs = gatewayOverhangs(role);
        LinkedHashSet<CityChunk> exactStreetChunks = new LinkedHashSet<>(city.streets());
        exactStreetChunks.removeAll(gatewayOverhangs);
        Set<CityChunk> allStreets = Set.copyOf(exactStreetChunks);
        LinkedHashMap<ChunkKey, Tile> tiles = new LinkedHashMap<>();
        // Sorted for a deterministic order; arms count only the retained streets.
        for (CityChunk chunk : allStreets.stream().sorted().toList()) {
            EnumSet<PrimaryTraderSite.Direction> directions =
                    connectedStreetDirections(allStreets, chunk, Set.of());
            directions.addAll(gatewayDirections.getOrDefault(chunk,
                    EnumSet.noneOf(PrimaryTraderSite.Direction.class)));
            if (directions.isEmpty()) {
                throw new IllegalArgumentException("Persisted V4 street has no connected arm: " + chunk);
            }
            // Only terminal chunks carry limits; other streets get an empty map and are never
            // clipped.
            put(tiles, city, chunk,
                    new Tile(TileKind.STREET, city.id() + "/street/" + chunk.x() + "/" + chunk.z(),
                            Set.copyOf(directions),
                            gateway.limits().getOrDefault(chunk, Map.of()), null, null));
        }
        // Street sides come from the retained streets, so a plaza beside an overhang chunk gets no
        // street side toward it.
        for (CityChunk chunk : city.plazas().stream().sorted().toList()) {
            put(tiles, city,
                    chunk,
                    plazaSurfaceTile(city.id(), chunk, connectedStreetDirections(allStreets, chunk,
                            Set.of())));
        }
        // Public access uses every city street, overhangs included, but vehicle access excludes
        // overhangs. Those chunks have no street tile, and indexParkingAccesses throws when a
        // vehicle side faces none.
        for (CityChunk chunk : city.parking().stream().sorted().toList()) {
            ParkingAccess access = parkingAccess(city.streets(), city.footpaths(), chunk,
                    gatewayOverhangs);
            put(tiles, city, chunk, parkingSurfaceTile(city.id(), chunk, access));
        }
        for (CityChunk chunk : city.parks().stream().sorted().toList()) {
            put(tiles, city, chunk, publicTile(city, chunk, TileKind.PARK));
        }
        for (CityChunk chunk : city.footpaths().stream().sorted().toList()) {
            put(tiles, city, chunk, publicTile(city, chunk, TileKind.FOOTPATH));
        }
        List<BuildingRoadConnectionPlanner.ConnectionPlan> approaches = new java.util.ArrayList<>();
        BuildingRoadConnectionPlanner.RoadGeometry roadGeometry =
                new BuildingRoadConnectionPlanner.RoadGeometry("b7_cities:owned_test_road", role.groundY(), 8, 3, 5, true);
        for (CityBuildingPlacement placement : city.buildings()) {
            CityBuildingCandidate candidate = inventory.get(placement.buildingId());
            if (candidate == null || !candidate.place(placement.placementId(), placement.topLeft())
                    .equals(placement)) {
                throw new IllegalArgumentException("V4 placement differs from pinned catalog candidate: "
                        + placement.placementId());
            }
            for (CityChunk chunk : placement.footprint()) {
                put(tiles, city, chunk, new Tile(TileKind.BUILDING_PADDING, placement.placementId(),
                        Set.of(), Map.of(), placement, candidate));
            }
            // Approaches are planned against the full street set, overhangs included; any of their
            // writes that land in gateway columns are removed below.
            BuildingRoadConnectionPlanner.ConnectionPlan attachment = BuildingRoadConnectionPlanner.plan(candidate,
                            placement, city.centerChunkX(), city.centerChunkZ(), city.streets(),
                            roadGeometry)
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Persisted V4 building lost its authored road connection: "
                                    + placement.placementId()));
            // Same flatness rule as for additional settlements, on the role's ground height.
            boolean flatApproach = attachment.generatedSurfaceCells().stream().allMatch(
                    cell -> cell.kind() == BuildingRoadConnectionPlanner.SurfaceKind.LEVEL
                            && cell.position().y() == role.groundY()
                            && cell.clearanceBlocks() == 5);
            if (!flatApproach) {
                throw new IllegalArgumentException("V4 approach is not level on its published construction plane: "
                        + placement.placementId());
            }
            approaches.add(attachment);
        }
        // Approaches and parking entrances are shifted by the role offset and merged. Then every
        // write in the gateway reservation rectangles, and in the 13-wide band leading to each
        // inner edge, is dropped, so authored access leaves those columns to the street tile.
        Map<ChunkKey, List<SurfaceWrite>> writes = withoutHorizontalColumns(mergeWriteIndexes(
                indexApproaches(approaches, role.layoutOffsetX(), role.layoutOffsetZ()),
                indexParkingAccesses(tiles, role.groundY(), role.layoutOffsetX(),
                        role.layoutOffsetZ())),
                exactGatewayStreetColumns(role));
        // Every remaining authored write must fall in a chunk that some tile reaches after the
        // offset; otherwise construction throws naming the chunk.
        Map<ChunkKey, List<PlacedTile>> visibleTiles = indexDestinationTiles(
                tiles, role.layoutOffsetX(), role.layoutOffsetZ());
        for (ChunkKey key : writes.keySet()) {
            if (!visibleTiles.containsKey(key)) {
                throw new IllegalArgumentException("Authored V4 approach escaped the indexed city surface: "
                        + key);
            }
        }
        return new V4PineCitySurfacePlan(city.id(), city.biomeRole(), role.groundY(),
                role.layoutOffsetX(), role.layoutOffsetZ(),
                groundPalette, tiles, writes, boundTerrain);
    }

    @Override public String cityId() { return cityId; }
    @Override public DtcBiomeRole biomeRole() { return biomeRole; }
    @Override public int groundY() { return groundY; }
    /** Number of destination chunks covered by indexed tiles. */
    public int indexedChunkCount() { return tilesByDestination.size(); }

    /**
     * Fast path: when every authored chunk is already covered by a tile, the tile index's key set
     * is returned as it is; otherwise an immutable union is built. Additional settlements with
     * terminal writes outside their tiles take the second path.
     */
    @Override
    public Set<ChunkKey> indexedChunks() {
        if (approaches.keySet().stream().allMatch(tilesByDestination::containsKey)) {
            return tilesByDestination.keySet();
        }
        HashSet<ChunkKey> chunks = new HashSet<>(tilesByDestination.keySet());
        chunks.addAll(approaches.keySet());
        return Set.copyOf(chunks);
    }

    /**
     * Counts only tile coverage, so a chunk holding nothing but authored writes, such as part of a
     * road terminal, is not owned.
     */
    public boolean ownsChunk(int chunkX, int chunkZ) {
        return tilesByDestination.containsKey(new ChunkKey(chunkX, chunkZ));
    }

    /**
     * Writes are regenerated on demand rather than stored. Each overlapping tile is rebuilt in
     * logical coordinates, shifted, clipped to its gateway limits and to this chunk, and the
     * chunk's authored writes are then laid over it.
     */
    @Override
    public List<SurfaceWrite> writesForChunk(int chunkX, int chunkZ) {
        ChunkKey key = new ChunkKey(chunkX, chunkZ);
        List<PlacedTile> nearbyTiles = tilesByDestination.getOrDefault(key, List.of());
        // A chunk with neither tiles nor authored writes yields an empty list without any
        // generation work.
        if (nearbyTiles.isEmpty() && !approaches.containsKey(key)) {
            return List.of();
        }
        ArrayList<SurfaceWrite> tileWrites = new ArrayList<>();
        // With an offset, a tile spills into neighbouring chunks, so only writes whose position
        // falls inside this key are kept.
        for (PlacedTile tile : nearbyTiles) {
            for (SurfaceWrite write : translatedTileWrites(tile)) {
                if (key.contains(write.position())) {
                    tileWrites.add(write);
                }
            }
        }
        // overlay requires authored access to meet streets at street height and leaves carriageway
        // columns untouched.
        List<SurfaceWrite> merged = overlay(tileWrites, approaches.getOrDefault(key, List.of()));
        // Authored lists were checked to lie in their chunk at construction, and tile writes were
        // clipped above, so this only guards that both held.
        if (merged.stream().anyMatch(write -> !key.contains(write.position()))) {
            throw new IllegalStateException("V4 Pine surface write escaped the requested current chunk");
        }
        return merged;
    }

    /** One street chunk with an arm toward each connected side. */
    static List<SurfaceWrite> streetTile(ChunkKey key, int groundY,
                                         Set<PrimaryTraderSite.Direction> connections,
                                         String ownerId) {
        // Builds a 16x16 grid of road roles, then emits a column for each filled cell. Each
        // connected side draws a half-arm 13 blocks wide; opposing half-arms share row 7, and
        // overlapping cells are combined with V4CityRoadPalette.merge.
        Objects.requireNonNull(key, "street chunk");
        requireVerticalRoom(groundY);
        requireOwner(ownerId);
        EnumSet<PrimaryTraderSite.Direction> sides =
                EnumSet.noneOf(PrimaryTraderSite.Direction.class);
        sides.addAll(Objects.requireNonNull(connections, "street connections"));
        if (sides.isEmpty()) {
            throw new IllegalArgumentException("V4 street tile has no connected arm");
        }
        // Cells left null are not part of the road and get no write.
        V4CityRoadPalette.SurfaceRole[][] roles = new V4CityRoadPalette.SurfaceRole[CHUNK_SIZE][CHUNK_SIZE];
        // NORTH and WEST arms cover along positions 0..7, EAST and SOUTH arms 7..15. North-south
        // arms run along z with the lateral on x; east-west arms are the other way round.
        for (PrimaryTraderSite.Direction side : sides) {
            for (int along = 0; along < CHUNK_SIZE; along++) {
                if (!belongsToArm(side, along)) {
                    continue;
                }
                for (int lateral = -6; lateral <= 6; lateral++) {
                    int x = side == PrimaryTraderSite.Direction.NORTH || side == PrimaryTraderSite.Direction.SOUTH
                            ? ROAD_CENTER + lateral : along;
                    int z = side == PrimaryTraderSite.Direction.EAST || side == PrimaryTraderSite.Direction.WEST
                            ? ROAD_CENTER + lateral : along;
                    putRole(roles, x, z, V4CityRoadPalette.roleAtLateral(lateral));
                }
            }
        }
        if (sides.size() == 1) {
            // A dead end gets a sidewalk band across the closed side.
            PrimaryTraderSite.Direction side = sides.iterator().next();
            // For a lone NORTH arm, which covers z 0..7, fixed takes 8, 9 and 10, so rows z =
            // 8..10 across the whole chunk width become sidewalk, merged with any road role
            // already there. A lone EAST arm gives columns x = 6, 5 and 4 instead.
            for (int outside = WALK_BAND - 2; outside <= WALK_BAND; outside++) {
                int fixed = switch (side) {
                    case NORTH, WEST -> ROAD_CENTER + outside;
                    case EAST, SOUTH -> ROAD_CENTER - outside;
                };
                for (int along = 0; along < CHUNK_SIZE; along++) {
                    int x = side == PrimaryTraderSite.Direction.NORTH
                            || side == PrimaryTraderSite.Direction.SOUTH ? along : fixed;
                    int z = side == PrimaryTraderSite.Direction.EAST
                            || side == PrimaryTraderSite.Direction.WEST ? along : fixed;
                    putRole(roles, x, z, V4CityRoadPalette.SurfaceRole.SIDEWALK);
                }
            }
        }
        // A chunk with arms on both axes is a junction, and the 13x13 square at local 1..13 is
        // redrawn from both lateral roles.
        boolean northSouth = sides.contains(PrimaryTraderSite.Direction.NORTH)
                || sides.contains(PrimaryTraderSite.Direction.SOUTH);
        boolean eastWest = sides.contains(PrimaryTraderSite.Direction.EAST)
                || sides.contains(PrimaryTraderSite.Direction.WEST);
        if (northSouth && eastWest) {
            for (int x = ROAD_CENTER - 6; x <= ROAD_CENTER + 6; x++) {
                for (int z = ROAD_CENTER - 6; z <= ROAD_CENTER + 6; z++) {
                    V4CityRoadPalette.SurfaceRole xRole = V4CityRoadPalette.roleAtLateral(x - ROAD_CENTER);
                    V4CityRoadPalette.SurfaceRole zRole = V4CityRoadPalette.roleAtLateral(z - ROAD_CENTER);
                    V4CityRoadPalette.SurfaceRole role =
                            V4CityRoadPalette.merge(xRole, zRole);
                    // Any cell whose merged role is a center marking is drawn as asphalt, so the
                    // junction square carries no centerline.
                    putRole(roles, x, z, role == V4CityRoadPalette.SurfaceRole.CENTER_MARKING
                            ? V4CityRoadPalette.SurfaceRole.ASPHALT : role);
                }
            }
        }

        ArrayList<SurfaceWrite> writes = new ArrayList<>();
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                V4CityRoadPalette.SurfaceRole role = roles[localX][localZ];
                if (role == null) {
                    continue;
                }
                int globalX = Math.addExact(key.minBlockX(), localX);
                int globalZ = Math.addExact(key.minBlockZ(), localZ);
                // Center markings pick their state from the coordinate along the road: z on a
                // north-south street, x on an east-west one. At a junction, only column x = 7
                // belongs to the north-south arm. With arms NORTH and EAST, cell (7, 2) uses its
                // global z and cell (14, 7) its global x.
                boolean centerSelectsZ = northSouth && (!eastWest || localX == ROAD_CENTER);
                BlockState state = role == V4CityRoadPalette.SurfaceRole.CENTER_MARKING
                        ? V4CityRoadPalette.centerMarkingState(centerSelectsZ ? globalZ : globalX)
                        : V4CityRoadPalette.state(role, globalX, globalZ);
                // Each road cell becomes a full column, with the road role attached to its surface
                // write.
                addColumn(writes, globalX, globalZ, groundY, state,
                        ownerId, V4SurfaceKind.STREET, role);
            }
        }
        return ordered(writes);
    }

    /**
     * Both halves include ROAD_CENTER, so an arm always reaches the central row and a straight
     * street is continuous.
     */
    private static boolean belongsToArm(PrimaryTraderSite.Direction side, int value) {
        return switch (side) {
            case NORTH, WEST -> value <= ROAD_CENTER;
            case EAST, SOUTH -> value >= ROAD_CENTER;
        };
    }

    /**
     * Writes a role into the grid, merging it with any role already in the cell; coordinates
     * outside 0..15 are ignored.
     */
    private static void putRole(V4CityRoadPalette.SurfaceRole[][] roles, int x, int z,
            V4CityRoadPalette.SurfaceRole role) {
        if (x < 0 || x >= CHUNK_SIZE || z < 0 || z >= CHUNK_SIZE) {
            return;
        }
        V4CityRoadPalette.SurfaceRole previous = roles[x][z];
        roles[x][z] = previous == null ? role : V4CityRoadPalette.merge(previous, role);
    }

    /**
     * The variant comes from tileVariant for the tile's kind, owner and chunk.
     */
    private static List<SurfaceWrite> publicTile(ChunkKey key, int groundY, String ownerId,
                                                 TileKind kind, V4CapitalGroundPalette palette) {
        return publicTile(key, groundY, ownerId, kind, palette, Set.of(),
                tileVariant(kind, ownerId, key.x(), key.z()));
    }

    /**
     * Parking tiles use their own variant function; the other kinds share variantFor.
     */
    private static int tileVariant(TileKind kind, String ownerId, int chunkX, int chunkZ) {
        return kind == TileKind.PARKING
                ? V4PublicSpaceProps.parkingVariantFor(ownerId, chunkX, chunkZ)
                : V4PublicSpaceProps.variantFor(ownerId, chunkX, chunkZ);
    }

    private static List<SurfaceWrite> publicTile(ChunkKey key, int groundY, String ownerId,
                                                 TileKind kind, V4CapitalGroundPalette palette,
                                                 Set<PrimaryTraderSite.Direction> plazaStreetSides) {
        return publicTile(key, groundY, ownerId, kind, palette, plazaStreetSides,
                tileVariant(kind, ownerId, key.x(), key.z()));
    }

    /**
     * Emits one column per block of the chunk: ground from publicGround, ground role from
     * publicGroundRole, then props that replace clearance air at their heights.
     */
    private static List<SurfaceWrite> publicTile(ChunkKey key, int groundY, String ownerId,
                                                 TileKind kind, V4CapitalGroundPalette palette,
                                                 Set<PrimaryTraderSite.Direction> plazaStreetSides,
                                                 int variant) {
        ArrayList<SurfaceWrite> writes =
                new ArrayList<>(CHUNK_SIZE * CHUNK_SIZE * 7);
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                int globalX = Math.addExact(key.minBlockX(), localX);
                int globalZ = Math.addExact(key.minBlockZ(), localZ);
                BlockState state = publicGround(kind, localX, localZ, variant, globalX, globalZ,
                        palette, plazaStreetSides);
                GroundRole role = publicGroundRole(kind, localX, localZ, variant);
                // Only the four public kinds reach here; STREET and BUILDING_PADDING have their
                // own generators, so they raise an AssertionError.
                V4SurfaceKind surfaceKind = switch (kind) {
                    case PLAZA -> V4SurfaceKind.PLAZA;
                    case PARKING -> V4SurfaceKind.PARKING;
                    case PARK -> V4SurfaceKind.PARK;
                    case FOOTPATH -> V4SurfaceKind.FOOTPATH;
                    default -> throw new AssertionError(kind);
                };
                addColumn(writes, globalX, globalZ, groundY, state, ownerId, surfaceKind, null, role);
                // Index h of the prop column maps to y = groundY + 1 + h, and null entries leave
                // the air in place. A prop above the highest clearance block finds no clearance
                // write and is not placed.
                List<BlockState> props = V4PublicSpaceProps.propColumnAt(
                        kind, localX, localZ, plazaStreetSides, variant);
                for (int h = 0; h < props.size(); h++) {
                    BlockState prop = props.get(h);
                    if (prop != null) {
                        replaceClearance(writes, globalX, Math.addExact(groundY, 1 + h), globalZ, prop,
                                ownerId, surfaceKind);
                    }
                }
            }
        }
        return ordered(writes);
    }

    /**
     * Plazas and parks first ask for a ground override; without one, a plaza is paving and a park
     * takes palette ground. Parking paints lines from its access sides. A footpath is a three-wide
     * paved cross through local 6..8 on both axes, with palette ground in the four corners.
     */
    private static BlockState publicGround(TileKind kind, int localX, int localZ, int variant,
            int globalX, int globalZ, V4CapitalGroundPalette palette,
            Set<PrimaryTraderSite.Direction> plazaStreetSides) {
        return switch (kind) {
            case PLAZA, PARK -> {
                V4PublicSpaceProps.Ground override = V4PublicSpaceProps.groundOverrideAt(kind,
                        localX, localZ, variant, plazaStreetSides);
                if (override != null) {
                    yield groundState(override, globalX, globalZ);
                }
                yield kind == TileKind.PLAZA
                        ? paving(globalX, globalZ)
                        : palette.groundAt(globalX, globalZ);
            }
            case PARKING -> parking(localX, localZ, plazaStreetSides);
            // Example: local (7, 2) and (2, 7) are paved, while local (2, 2) is palette ground.
            case FOOTPATH -> (localX >= 6 && localX <= 8 || localZ >= 6 && localZ <= 8)
                    ? paving(globalX, globalZ) : palette.groundAt(globalX, globalZ);
            default -> throw new IllegalArgumentException("Tile is not a public-space surface: " + kind);
        };
    }

    /**
     * Park cells for which the four-argument override lookup finds nothing, and footpath cells
     * outside the paved cross, are ADAPTABLE_NATURAL. Overridden park cells, the paved cross, and
     * all plaza and parking cells are FIXED.
     */
    private static GroundRole publicGroundRole(TileKind kind, int localX, int localZ,
            int variant) {
        return switch (kind) {
            case PARK -> V4PublicSpaceProps.groundOverrideAt(kind, localX, localZ, variant) == null
                    ? GroundRole.ADAPTABLE_NATURAL : GroundRole.FIXED;
            case FOOTPATH -> (localX >= 6 && localX <= 8 || localZ >= 6 && localZ <= 8)
                    ? GroundRole.FIXED : GroundRole.ADAPTABLE_NATURAL;
            default -> GroundRole.FIXED;
        };
    }

    /** Block state for a public-space ground override. */
    static BlockState groundState(V4PublicSpaceProps.Ground ground, int globalX, int globalZ) {
        // Maps each public-space ground override to one block; only PAVING depends on position,
        // through the sidewalk palette.
        return switch (ground) {
            case PAVING -> paving(globalX, globalZ);
            case WATER -> Blocks.WATER.defaultBlockState();
            case SAND -> Blocks.SAND.defaultBlockState();
            case GRAVEL -> Blocks.GRAVEL.defaultBlockState();
            case COARSE_DIRT -> Blocks.COARSE_DIRT.defaultBlockState();
            case COURT -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
            case COURT_LINE -> Blocks.WHITE_CONCRETE.defaultBlockState();
            case RUIN_FLOOR -> Blocks.STONE_BRICKS.defaultBlockState();
            case RUIN_FLOOR_CRACKED -> Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
            case RUIN_FLOOR_MOSSY -> Blocks.MOSSY_STONE_BRICKS.defaultBlockState();
            case RUBBLE -> Blocks.COBBLESTONE.defaultBlockState();
            case MUD -> Blocks.MUD.defaultBlockState();
            case TENNIS_COURT -> Blocks.BLUE_CONCRETE.defaultBlockState();
            case TENNIS_RUNOFF -> Blocks.GREEN_CONCRETE.defaultBlockState();
        };
    }

    /** Turns the clearance write at one position into a decoration write. */
    private static void replaceClearance(List<SurfaceWrite> writes, int x, int y, int z,
                                         BlockState state, String ownerId, V4SurfaceKind kind) {
        // Scans from the end and converts only the last clearance write at that exact position.
        // The replacement takes the new owner and kind, the DECORATION layer, FIXED ground and no
        // road role, which the SurfaceWrite rules require for a non-air block off the clearance
        // layer.
        for (int i = writes.size() - 1; i >= 0; i--) {
            SurfaceWrite existing = writes.get(i);
            if (existing.layer() == Layer.CLEARANCE && existing.position().x() == x
                    && existing.position().y() == y && existing.position().z() == z) {
                writes.set(i, new SurfaceWrite(existing.position(), state, ownerId, kind, Layer.DECORATION,
                        GroundRole.FIXED, null));
                return;
            }
        }
    }

    /** A parking lot tile using the Pine compatibility palette. */
    static List<SurfaceWrite> parkingTile(ChunkKey key, int groundY,
                                          Set<PrimaryTraderSite.Direction> accessibleSides,
                                          String ownerId) {
        // Access sides are passed as the side set that publicGround and the prop lookup read, so
        // lanes 6..9 on those sides stay free of markings.
        Objects.requireNonNull(key, "parking chunk");
        requireVerticalRoom(groundY);
        requireOwner(ownerId);
        return publicTile(key, groundY, ownerId, TileKind.PARKING, V4CapitalGroundPalette.pineCompatibility(),
                Set.copyOf(Objects.requireNonNull(accessibleSides, "parking access directions")));
    }

    /**
     * Variant 0 is used regardless of owner or chunk.
     */
    static List<SurfaceWrite> parkTile(ChunkKey key, int groundY, String ownerId) {
        return parkTile(key, groundY, ownerId, 0);
    }

    static List<SurfaceWrite> parkTile(ChunkKey key, int groundY, String ownerId, int variant) {
        Objects.requireNonNull(key, "park chunk");
        requireVerticalRoom(groundY);
        requireOwner(ownerId);
        return publicTile(key, groundY, ownerId, TileKind.PARK, V4CapitalGroundPalette.pineCompatibility(),
                Set.of(), variant);
    }

    /**
     * Same as the five-argument form with no street sides.
     */
    static List<SurfaceWrite> plazaTile(ChunkKey key, int groundY, String ownerId, int variant) {
        return plazaTile(key, groundY, ownerId, variant, Set.of());
    }

    /** A plaza tile whose ground and props depend on the sides that face streets. */
    static List<SurfaceWrite> plazaTile(ChunkKey key, int groundY, String ownerId,
                                        int variant, Set<PrimaryTraderSite.Direction> streetSides) {
        Objects.requireNonNull(key, "plaza chunk");
        requireVerticalRoom(groundY);
        requireOwner(ownerId);
        return publicTile(key, groundY, ownerId, TileKind.PLAZA, V4CapitalGroundPalette.pineCompatibility(),
                Set.copyOf(Objects.requireNonNull(streetSides, "plaza street sides")), variant);
    }

    /**
     * Fills a building's footprint chunk with palette ground, except the columns inside the
     * candidate's authored source bounds, which get no write.
     */
    private static List<SurfaceWrite> buildingPadding(ChunkKey key, int groundY, Tile tile,
                                                      V4CapitalGroundPalette groundPalette) {
        CityBuildingPlacement placement = Objects.requireNonNull(tile.placement());
        // Padding needs the candidate's access metadata; a candidate without it throws.
        CityBuildingCandidate.BuildingAccessMetadata metadata = Objects.requireNonNull(tile.candidate())
                .accessMetadata()
                .orElseThrow(() -> new IllegalArgumentException(
                        "V4 building padding requires authored source bounds"));
        // World block origin of the placement is (center chunk + top-left chunk) * 16. With center
        // chunk 10 and top-left x = -2, the origin is x = 128, so global x = 130 is source x = 2.
        int originX = Math.multiplyExact(Math.addExact(tile.centerChunkX(), placement.topLeft().x()), CHUNK_SIZE);
        int originZ = Math.multiplyExact(Math.addExact(tile.centerChunkZ(), placement.topLeft().z()), CHUNK_SIZE);
        ArrayList<SurfaceWrite> writes = new ArrayList<>();
        for (int localX = 0; localX < CHUNK_SIZE; localX++) {
            for (int localZ = 0; localZ < CHUNK_SIZE; localZ++) {
                int globalX = Math.addExact(key.minBlockX(), localX);
                int globalZ = Math.addExact(key.minBlockZ(), localZ);
                int sourceX = Math.subtractExact(globalX, originX);
                int sourceZ = Math.subtractExact(globalZ, originZ);
                // The bounds are inclusive on both ends; a column inside them is skipped, so
                // padding is not written over the structure itself.
                boolean footprint = sourceX >= metadata.sourceMinimum().x()
                        && sourceX <= metadata.sourceMaximum().x()
                        && sourceZ >= metadata.sourceMinimum().z()
                        && sourceZ <= metadata.sourceMaximum().z();
                if (footprint) {
                    continue;
                }
                addColumn(writes, globalX, globalZ, groundY, groundPalette.groundAt(globalX, globalZ),
                        tile.ownerId(), V4SurfaceKind.BUILDING_PADDING, null, GroundRole.ADAPTABLE_NATURAL);
            }
        }
        return ordered(writes);
    }

    /**
     * Turns each planned approach cell into a paved column shifted by the layout offset, keeping
     * the cell's own y and owned by the placement id. Writes are grouped by the chunk they fall
     * in, and two approaches may share a position only with compatible writes.
     */
    private static Map<ChunkKey, List<SurfaceWrite>> indexApproaches(
            List<BuildingRoadConnectionPlanner.ConnectionPlan> approaches, int layoutOffsetX,
            int layoutOffsetZ) {
        Map<ChunkKey, Map<CityBlockPoint, SurfaceWrite>> indexed = new HashMap<>();
        for (BuildingRoadConnectionPlanner.ConnectionPlan approach : approaches) {
            for (BuildingRoadConnectionPlanner.SurfaceCell cell : approach.generatedSurfaceCells()) {
                CityBlockPoint source = cell.position();
                int x = Math.addExact(source.x(), layoutOffsetX);
                int z = Math.addExact(source.z(), layoutOffsetZ);
                List<SurfaceWrite> cellWrites = new ArrayList<>();
                // The paving state is taken at the shifted position, the same coordinates that
                // translatedState uses for tile surfaces.
                addColumn(cellWrites, x, z, source.y(), paving(x, z), approach.placementId(),
                        V4SurfaceKind.BUILDING_APPROACH, null);
                for (SurfaceWrite write : cellWrites) {
                    SurfaceWrite previous = indexed.computeIfAbsent(ChunkKey.from(write.position()),
                            ignored -> new HashMap<>()).putIfAbsent(write.position(), write);
                    if (previous != null && !compatible(previous, write)) {
                        throw new IllegalArgumentException(
                                "Two authored building approaches conflict at " + write.position());
                    }
                }
            }
        }
        HashMap<ChunkKey, List<SurfaceWrite>> byChunk = new HashMap<>();
        indexed.forEach((key, writes) -> byChunk.put(key, ordered(new ArrayList<>(writes.values()))));
        return Map.copyOf(byChunk);
    }

    /** Indexes the vehicle entrances from parking tiles onto their neighboring street tiles. */
    private static Map<ChunkKey, List<SurfaceWrite>> indexParkingAccesses(Map<ChunkKey, Tile> tiles,
            int groundY, int layoutOffsetX, int layoutOffsetZ) {
        // Works in logical coordinates: neighbour lookup uses logical tile keys, and writes are
        // generated from the logical chunk and only then shifted by the layout offset.
        Map<ChunkKey, Map<CityBlockPoint, SurfaceWrite>> indexed = new HashMap<>();
        tiles.forEach((key, tile) -> {
            // Lots with no vehicle side, such as lots reached only by footpaths, write no
            // entrance.
            if (tile.kind() != TileKind.PARKING || tile.parkingVehicleAccessDirections().isEmpty()) {
                return;
            }
            for (PrimaryTraderSite.Direction side : tile.parkingVehicleAccessDirections()) {
                // The neighbour on each vehicle side must be a street tile in this same plan; a
                // lot facing a plaza, an empty chunk or a removed overhang throws.
                Tile street = tiles.get(new ChunkKey(Math.addExact(key.x(), side.chunkOffsetX()),
                        Math.addExact(key.z(), side.chunkOffsetZ())));
                if (street == null || street.kind() != TileKind.STREET) {
                    throw new IllegalArgumentException(
                            "Parking vehicle access does not face a retained street tile: " + key + "/" + side);
                }
                for (SurfaceWrite source : parkingStreetAccess(key, groundY, side, tile.ownerId())) {
                    // The shifted copy goes through the SurfaceWrite constructor again, so the
                    // layer rules are rechecked.
                    CityBlockPoint shifted = new CityBlockPoint(
                            Math.addExact(source.position().x(), layoutOffsetX), source.position().y(),
                            Math.addExact(source.position().z(), layoutOffsetZ));
                    SurfaceWrite write = new SurfaceWrite(shifted, source.state(), source.ownerId(),
                            source.kind(), source.layer(), source.groundRole(), source.roadRole());
                    SurfaceWrite previous = indexed.computeIfAbsent(ChunkKey.from(shifted),
                            ignored -> new HashMap<>()).putIfAbsent(shifted, write);
                    if (previous != null && !compatible(previous, write)) {
                        throw new IllegalArgumentException("Two parking entrances conflict at " + shifted);
                    }
                }
            }
        });
        HashMap<ChunkKey, List<SurfaceWrite>> byChunk = new HashMap<>();
        indexed.forEach((key, writes) -> byChunk.put(key, ordered(new ArrayList<>(writes.values()))));
        return Map.copyOf(byChunk);
    }

    /** Asphalt entrance columns reaching from a parking chunk into the neighboring chunk on one side. */
    static List<SurfaceWrite> parkingStreetAccess(ChunkKey key, int groundY,
                                                  PrimaryTraderSite.Direction side, String ownerId) {
        // Writes a 4-wide, 4- or 5-deep patch of parking asphalt into the neighbouring chunk.
        // Laterals 6..9 match the marking-free lane of isParkingMarking, and depth counts outward
        // from the shared edge.
        Objects.requireNonNull(key, "parking chunk");
        Objects.requireNonNull(side, "parking access direction");
        requireVerticalRoom(groundY);
        requireOwner(ownerId);
        ArrayList<SurfaceWrite> writes = new ArrayList<>();
        int originX = key.minBlockX();
        int originZ = key.minBlockZ();
        int depthStart = 1;
        // NORTH and WEST entrances reach 5 blocks, EAST and SOUTH entrances 4. For a chunk at z =
        // 2 (origin 32), NORTH writes z 31 down to 27 and SOUTH writes z 48 to 51, each across x =
        // origin + 6..9.
        int depthEnd = side == PrimaryTraderSite.Direction.NORTH || side == PrimaryTraderSite.Direction.WEST ? 5 : 4;
        for (int depth = depthStart; depth <= depthEnd; depth++) {
            for (int lateral = 6; lateral <= 9; lateral++) {
                int x = switch (side) {
                    case NORTH, SOUTH -> Math.addExact(originX, lateral);
                    case WEST -> Math.subtractExact(originX, depth);
                    case EAST -> Math.addExact(originX, Math.addExact(CHUNK_SIZE - 1, depth));
                };
                int z = switch (side) {
                    case NORTH -> Math.subtractExact(originZ, depth);
                    case WEST, EAST -> Math.addExact(originZ, lateral);
                    case SOUTH -> Math.addExact(originZ, Math.addExact(CHUNK_SIZE - 1, depth));
                };
                addColumn(writes, x, z, groundY, V4CityRoadPalette.parkingAsphaltState(), ownerId,
                        V4SurfaceKind.PARKING_ACCESS, null);
            }
        }
        return ordered(writes);
    }

    /**
     * Combines two write indexes position by position, left before right. A position present in
     * both keeps the left write if the two are compatible and throws otherwise; each merged chunk
     * list is sorted.
     */
    private static Map<ChunkKey, List<SurfaceWrite>> mergeWriteIndexes(
            Map<ChunkKey, List<SurfaceWrite>> left, Map<ChunkKey, List<SurfaceWrite>> right) {
        Map<ChunkKey, Map<CityBlockPoint, SurfaceWrite>> indexed = new HashMap<>();
        for (Map<ChunkKey, List<SurfaceWrite>> source : List.of(left, right)) {
            source.forEach((key, writes) -> {
                Map<CityBlockPoint, SurfaceWrite> byPosition =
                        indexed.computeIfAbsent(key, ignored -> new HashMap<>());
                for (SurfaceWrite write : writes) {
                    SurfaceWrite previous = byPosition.putIfAbsent(write.position(), write);
                    if (previous != null && !compatible(previous, write)) {
                        throw new IllegalArgumentException(
                                "Two authored access surfaces conflict at " + write.position());
                    }
                }
            });
        }
        HashMap<ChunkKey, List<SurfaceWrite>> merged = new HashMap<>();
        indexed.forEach((key, writes) -> merged.put(key, ordered(new ArrayList<>(writes.values()))));
        return Map.copyOf(merged);
    }

    /**
     * Drops every write, on any layer, whose x/z column is excluded, and chunks left empty
     * disappear from the result. With no exclusions, the input map is returned unchanged.
     */
    private static Map<ChunkKey, List<SurfaceWrite>> withoutHorizontalColumns(
            Map<ChunkKey, List<SurfaceWrite>> source, Set<HorizontalColumn> excludedColumns) {
        if (excludedColumns.isEmpty()) {
            return source;
        }
        HashMap<ChunkKey, List<SurfaceWrite>> filtered = new HashMap<>();
        source.forEach((key, writes) -> {
            List<SurfaceWrite> retained = writes.stream()
                    .filter(write -> !excludedColumns.contains(HorizontalColumn.from(write.position())))
                    .toList();
            if (!retained.isEmpty()) {
                filtered.put(key, retained);
            }
        });
        return Map.copyOf(filtered);
    }

    /**
     * Collects the columns that authored access must not touch near each gateway: the full
     * reservation rectangle, inclusive, plus a 13-wide band that starts at the edge of the chunk
     * holding the inner edge and runs to the inner edge.
     */
    private static Set<HorizontalColumn> exactGatewayStreetColumns(
            PineCapitalLayoutV4.RoleLayout role) {
        Set<HorizontalColumn> columns = new HashSet<>();
        for (PineCapitalLayoutV4.GatewayAxis axis : role.gatewayAxes()) {
            for (int x = axis.gatewayReservation().minX(); x <= axis.gatewayReservation().maxX(); x++) {
                for (int z = axis.gatewayReservation().minZ(); z <= axis.gatewayReservation().maxZ(); z++) {
                    columns.add(new HorizontalColumn(x, z));
                }
            }
            MandatoryCapitalRegionsV4.Direction direction = axis.direction();
            int terminal = switch (direction) {
                case EAST, WEST -> axis.innerEdge().minX();
                case NORTH, SOUTH -> axis.innerEdge().minZ();
            };
            // EAST and SOUTH start at that chunk's lowest coordinate and step up; WEST and NORTH
            // start at its highest and step down. An EAST axis whose inner edge has minX 37 covers
            // x 32..37; a WEST one with minX 37 covers x 47 down to 37.
            int first = switch (direction) {
                case EAST, SOUTH ->
                        Math.multiplyExact(Math.floorDiv(terminal, CHUNK_SIZE), CHUNK_SIZE);
                case WEST, NORTH ->
                        Math.addExact(Math.multiplyExact(Math.floorDiv(terminal, CHUNK_SIZE), CHUNK_SIZE),
                                CHUNK_SIZE - 1);
            };
            int step = direction == MandatoryCapitalRegionsV4.Direction.EAST
                    || direction == MandatoryCapitalRegionsV4.Direction.SOUTH ? 1 : -1;
            // The loop ends because the terminal lies in the same 16-block chunk as first, so it
            // is reached within 16 steps.
            for (int coordinate = first; ; coordinate = Math.addExact(coordinate, step)) {
                // Lateral 0..12 counts up from innerEdge minX for NORTH, down from maxX for SOUTH,
                // up from minZ for EAST and down from maxZ for WEST.
                for (int lateral = 0; lateral < 13; lateral++) {
                    int x = switch (direction) {
                        case EAST, WEST -> coordinate;
                        case NORTH -> Math.addExact(axis.innerEdge().minX(), lateral);
                        case SOUTH -> Math.subtractExact(axis.innerEdge().maxX(), lateral);
                    };
                    int z = switch (direction) {
                        case EAST -> Math.addExact(axis.innerEdge().minZ(), lateral);
                        case WEST -> Math.subtractExact(axis.innerEdge().maxZ(), lateral);
                        case NORTH, SOUTH -> coordinate;
                    };
                    columns.add(new HorizontalColumn(x, z));
                }
                if (coordinate == terminal) {
                    break;
                }
            }
        }
        return Set.copyOf(columns);
    }

    /**
     * Two writes agree when position, block state, layer and ground role match. Owner, kind and
     * road role may differ, so two approaches paving the same block with the same state can
     * coexist.
     */
    private static boolean compatible(SurfaceWrite left, SurfaceWrite right) {
        return left.position().equals(right.position()) && left.state().equals(right.state())
                && left.layer() == right.layer() && left.groundRole() == right.groundRole();
    }

    /**
     * Lays authored writes over a chunk's tile writes by position. An authored surface write on a
     * base street column must match the street's height. If the street block there is not
     * sidewalk, every authored write in that column is discarded and the road stays. Elsewhere
     * authored writes replace base writes, subject to the state check on street surfaces.
     */
    static List<SurfaceWrite> overlay(List<SurfaceWrite> base, List<SurfaceWrite> authored) {
        Map<CityBlockPoint, SurfaceWrite> indexed = new HashMap<>();
        Map<HorizontalColumn, SurfaceWrite> baseStreetColumns = new HashMap<>();
        for (SurfaceWrite write : base) {
            // Tile writes of one chunk must not repeat a position, and at most one street surface
            // write may sit in a column.
            if (indexed.put(write.position(), write) != null) {
                throw new IllegalStateException("Base V4 surface emitted two writes for one position");
            }
            if (write.kind() == V4SurfaceKind.STREET && write.layer() == Layer.SURFACE
                    && baseStreetColumns.put(HorizontalColumn.from(write.position()), write) != null) {
                throw new IllegalStateException("Base V4 surface emitted two street roles for one column");
            }
        }
        // Authored columns that reach a non-sidewalk street role keep the street as it is.
        Set<HorizontalColumn> carriagewayColumns = new HashSet<>();
        // The first pass decides which columns belong to the carriageway. Only surface-layer
        // authored writes are tested, but the decision applies to the whole column.
        for (SurfaceWrite write : authored) {
            if (write.layer() != Layer.SURFACE) {
                continue;
            }
            HorizontalColumn column = HorizontalColumn.from(write.position());
            SurfaceWrite baseStreet = baseStreetColumns.get(column);
            if (baseStreet == null) {
                continue;
            }
            // A height mismatch with the street throws with both heights in the message, for
            // example access_y=65, street_y=64.
            if (baseStreet.position().y() != write.position().y()) {
                throw new IllegalArgumentException("Authored access " + write.ownerId()
                        + " reaches V4 street " + baseStreet.ownerId()
                        + " at an incompatible height in column " + column
                        + ": access_y=" + write.position().y() + ", street_y="
                        + baseStreet.position().y());
            }
            // Sidewalk columns stay open, so an approach may replace the sidewalk there, subject
            // to the state check below.
            if (baseStreet.roadRole() != V4CityRoadPalette.SurfaceRole.SIDEWALK) {
                carriagewayColumns.add(column);
            }
        }
        for (SurfaceWrite write : authored) {
            if (carriagewayColumns.contains(HorizontalColumn.from(write.position()))) {
                continue;
            }
            SurfaceWrite baseWrite = indexed.get(write.position());
            // Carriageway columns were skipped above, so this guards the remaining street
            // surfaces: a building approach that would change one's state throws, while a parking
            // entrance may replace it.
            if (baseWrite != null && baseWrite.kind() == V4SurfaceKind.STREET
                    && baseWrite.layer() == Layer.SURFACE
                    && write.kind() != V4SurfaceKind.PARKING_ACCESS
                    && !baseWrite.state().equals(write.state())) {
                throw new IllegalArgumentException(
                        "Building approach " + write.ownerId() + " would replace V4 carriageway role "
                                + baseWrite.roadRole() + " owned by " + baseWrite.ownerId()
                                + " at " + write.position());
            }
            // Replaces any base write at the position, including support and clearance, so the
            // authored column wins outside the carriageway.
            indexed.put(write.position(), write);
        }
        // Sorted so this list has the same write order as every other list in the plan.
        return ordered(new ArrayList<>(indexed.values()));
    }

    /** Horizontal X/Z column of a block position. */
    private record HorizontalColumn(int x, int z) {
        private static HorizontalColumn from(CityBlockPoint point) {
            return new HorizontalColumn(point.x(), point.z());
        }
    }

    /**
     * Check applied to each surface write; implementations throw unless column (x, z) lies on the
     * final terrain at surfaceY.
     */
    @FunctionalInterface private interface FinalTerrainBinding {
        void requireSurface(int x, int z, int surfaceY, String ownerId);
    }

    private static void addColumn(List<SurfaceWrite> writes, int x, int z, int groundY,
            BlockState walkSurface, String ownerId,
            V4SurfaceKind kind, V4CityRoadPalette.SurfaceRole roadRole) {
        addColumn(writes, x, z, groundY, walkSurface, ownerId, kind, roadRole,
                GroundRole.FIXED);
    }

    /** Emits support, surface, and clearance for one surface column. */
    private static void addColumn(List<SurfaceWrite> writes, int x, int z, int groundY,
            BlockState walkSurface, String ownerId,
            V4SurfaceKind kind, V4CityRoadPalette.SurfaceRole roadRole, GroundRole groundRole) {
        // Support is one stone block under the surface, at groundY - 1, always with FIXED ground
        // and no road role.
        writes.add(new SurfaceWrite(new CityBlockPoint(x, Math.subtractExact(groundY, 1), z),
                Blocks.STONE.defaultBlockState(), ownerId, kind, Layer.SUPPORT,
                GroundRole.FIXED, null));
        writes.add(new SurfaceWrite(new CityBlockPoint(x, groundY, z), walkSurface, ownerId,
                kind, Layer.SURFACE, groundRole, roadRole));
        // Air runs from groundY + 1 up to clearanceTopY inclusive; if that top is below groundY +
        // 1, the column gets no clearance and props have nothing to replace.
        int clearanceMax = V4CityRoadPalette.clearanceTopY(groundY, groundY);
        for (int y = Math.addExact(groundY, 1); y <= clearanceMax; y++) {
            writes.add(new SurfaceWrite(new CityBlockPoint(x, y, z),
                    Blocks.AIR.defaultBlockState(), ownerId, kind, Layer.CLEARANCE,
                    GroundRole.FIXED, null));
        }
    }

    /**
     * All paving uses the sidewalk state at its position, so plazas, footpaths, approaches and
     * sidewalks pick the same block for the same column.
     */
    private static BlockState paving(int x, int z) {
        return V4CityRoadPalette.state(V4CityRoadPalette.SurfaceRole.SIDEWALK, x, z);
    }

    private static BlockState parking(int localX, int localZ,
                                      Set<PrimaryTraderSite.Direction> accessDirections) {
        return isParkingMarking(localX, localZ, accessDirections)
                ? V4CityRoadPalette.parkingMarkingState()
                : V4CityRoadPalette.parkingAsphaltState();
    }

    /**
     * Marking rule for a parking tile. A cell in lanes 6..9 on the axis of any access side stays
     * asphalt, matching the parkingStreetAccess entrances. Otherwise, the access side with the
     * lowest ordinal, or SOUTH if there is none, picks the layout. NORTH or SOUTH gives lines at z
     * = 4, 8, 12 over x = 1..5 and 10..14; EAST or WEST gives the same pattern transposed.
     */
    static boolean isParkingMarking(int localX, int localZ,
                                    Set<PrimaryTraderSite.Direction> accessDirections) {
        Set<PrimaryTraderSite.Direction> sides =
                Set.copyOf(Objects.requireNonNull(accessDirections, "parking access directions"));
        boolean protectedAccess = sides.stream().anyMatch(side -> switch (side) {
            case NORTH, SOUTH -> localX >= 6 && localX <= 9;
            case WEST, EAST -> localZ >= 6 && localZ <= 9;
        });
        if (protectedAccess) {
            return false;
        }
        PrimaryTraderSite.Direction lay = sides.stream()
                .min(java.util.Comparator.comparingInt(Enum::ordinal))
                .orElse(PrimaryTraderSite.Direction.SOUTH);
        boolean bays = lay == PrimaryTraderSite.Direction.NORTH
                || lay == PrimaryTraderSite.Direction.SOUTH;
        // Example with access {NORTH} only: (3, 8) is a line, (7, 8) lies in the protected lane,
        // and (3, 6) is plain asphalt.
        return bays
                ? (localX >= 1 && localX <= 5 || localX >= 10 && localX <= 14)
                        && (localZ == 4 || localZ == 8 || localZ == 12)
                : (localZ >= 1 && localZ <= 5 || localZ >= 10 && localZ <= 14)
                        && (localX == 4 || localX == 8 || localX == 12);
    }

    /**
     * Indexes the pinned candidates by building id in input order; null entries, a repeated id or
     * an empty list throw. Placement checks look candidates up here by id.
     */
    private static Map<String, CityBuildingCandidate> exactInventory(
            List<CityBuildingCandidate> candidates) {
        LinkedHashMap<String, CityBuildingCandidate> inventory = new LinkedHashMap<>();
        for (CityBuildingCandidate candidate : List.copyOf(
                Objects.requireNonNull(candidates, "city building candidates"))) {
            Objects.requireNonNull(candidate, "city building candidate");
            if (inventory.put(candidate.buildingId(), candidate) != null) {
                throw new IllegalArgumentException("Pinned building inventory repeats "
                        + candidate.buildingId());
            }
        }
        if (inventory.isEmpty()) {
            throw new IllegalArgumentException("Pinned building inventory is empty");
        }
        return Map.copyOf(inventory);
    }

    /**
     * For each gateway axis, records the outward side on the axis's last local street chunk, with
     * that side's limit: the inner edge's minZ for north-south and its minX for east-west. Two
     * axes ending on the same chunk in the same direction throw; different directions on one chunk
     * are combined.
     */
    private static GatewayTerminals gatewayTerminals(PineCapitalLayoutV4.RoleLayout role) {
        Map<CityChunk, EnumSet<PrimaryTraderSite.Direction>> directions = new HashMap<>();
        Map<CityChunk, Map<PrimaryTraderSite.Direction, Integer>> limits = new HashMap<>();
        for (PineCapitalLayoutV4.GatewayAxis axis : role.gatewayAxes()) {
            CityChunk terminal = axis.localStreetChunks().getLast();
            PrimaryTraderSite.Direction side = direction(axis.direction());
            directions.computeIfAbsent(terminal,
                    ignored -> EnumSet.noneOf(PrimaryTraderSite.Direction.class)).add(side);
            int gatewayLimit = switch (side) {
                case NORTH, SOUTH -> axis.innerEdge().minZ();
                case WEST, EAST -> axis.innerEdge().minX();
            };
            if (limits.computeIfAbsent(terminal, ignored -> new HashMap<>())
                    .put(side, gatewayLimit) != null) {
                throw new IllegalArgumentException(
                        "Duplicate V4 gateway terminal direction " + side);
            }
        }
        return new GatewayTerminals(directions, limits);
    }

    /** City street chunks that continue outward past each gateway axis's last local street chunk. */
    private static Set<CityChunk> gatewayOverhangs(PineCapitalLayoutV4.RoleLayout role) {
        // Steps outward one chunk at a time from the last local street and collects street chunks
        // until it meets a chunk that is not a street; a gateway whose next chunk is not a street
        // adds none.
        HashSet<CityChunk> overhangs = new HashSet<>();
        CapitalCity city = role.city();
        for (PineCapitalLayoutV4.GatewayAxis axis : role.gatewayAxes()) {
            PrimaryTraderSite.Direction side = direction(axis.direction());
            CityChunk chunk = axis.localStreetChunks().getLast();
            while (true) {
                chunk = new CityChunk(Math.addExact(chunk.x(), side.chunkOffsetX()),
                        Math.addExact(chunk.z(), side.chunkOffsetZ()));
                if (!city.streets().contains(chunk)) {
                    break;
                }
                overhangs.add(chunk);
            }
        }
        return Set.copyOf(overhangs);
    }

    /**
     * One-to-one mapping from the regions' direction enum to the trader-site direction used for
     * tiles.
     */
    private static PrimaryTraderSite.Direction direction(MandatoryCapitalRegionsV4.Direction value) {
        return switch (value) {
            case EAST -> PrimaryTraderSite.Direction.EAST;
            case WEST -> PrimaryTraderSite.Direction.WEST;
            case NORTH -> PrimaryTraderSite.Direction.NORTH;
            case SOUTH -> PrimaryTraderSite.Direction.SOUTH;
        };
    }

    private static EnumSet<PrimaryTraderSite.Direction> connectedStreetDirections(
            CapitalCity city, CityChunk chunk, Set<CityChunk> excluded) {
        return connectedStreetDirections(city.streets(), chunk, excluded);
    }

    /**
     * Returns the sides whose neighbouring chunk, found by each side's chunk offset, is in the
     * given set and not excluded.
     */
    private static EnumSet<PrimaryTraderSite.Direction> connectedStreetDirections(
            Set<CityChunk> streetChunks, CityChunk chunk, Set<CityChunk> excluded) {
        EnumSet<PrimaryTraderSite.Direction> directions =
                EnumSet.noneOf(PrimaryTraderSite.Direction.class);
        for (PrimaryTraderSite.Direction side : PrimaryTraderSite.Direction.values()) {
            CityChunk neighbor = new CityChunk(Math.addExact(chunk.x(), side.chunkOffsetX()),
                    Math.addExact(chunk.z(), side.chunkOffsetZ()));
            if (streetChunks.contains(neighbor) && !excluded.contains(neighbor)) {
                directions.add(side);
            }
        }
        return directions;
    }

    /** Parking access from neighboring streets and footpaths; a lot with neither is rejected. */
    static ParkingAccess parkingAccess(
            Set<CityChunk> streetChunks, Set<CityChunk> footpathChunks, CityChunk chunk,
            Set<CityChunk> excludedVehicleStreets) {
        // Public access is the union of street and footpath sides, ignoring exclusions. Vehicle
        // access is the street sides minus excluded streets, so a lot reached only by footpaths
        // gets public access but no entrance writes.
        EnumSet<PrimaryTraderSite.Direction> streets =
                connectedStreetDirections(streetChunks, chunk, Set.of());
        EnumSet<PrimaryTraderSite.Direction> vehicles =
                connectedStreetDirections(streetChunks, chunk,
                        Set.copyOf(Objects.requireNonNull(excludedVehicleStreets,
                                "excluded parking vehicle streets")));
        EnumSet<PrimaryTraderSite.Direction> walking =
                connectedStreetDirections(footpathChunks, chunk, Set.of());
        EnumSet<PrimaryTraderSite.Direction> accesses =
                EnumSet.noneOf(PrimaryTraderSite.Direction.class);
        accesses.addAll(streets);
        accesses.addAll(walking);
        if (accesses.isEmpty()) {
            throw new IllegalArgumentException(
                    "Persisted parking tile has no street or footpath access: " + chunk);
        }
        return new ParkingAccess(Set.copyOf(accesses), Set.copyOf(vehicles));
    }

    private static Tile publicTile(CapitalCity city, CityChunk chunk, TileKind kind) {
        return publicTile(city.id(), chunk, kind);
    }

    /**
     * The owner id is cityId/<kind>/<x>/<z>, with the chunk relative to the city center, for
     * example cityId/park/-2/3.
     */
    private static Tile publicTile(String cityId, CityChunk chunk, TileKind kind) {
        return new Tile(kind,
                cityId + "/" + kind.name().toLowerCase(java.util.Locale.ROOT)
                        + "/" + chunk.x() + "/" + chunk.z(), Set.of(), Map.of(), null, null);
    }

    private static Tile plazaSurfaceTile(
            String cityId, CityChunk chunk, Set<PrimaryTraderSite.Direction> streetSides) {
        // Center is 0, 0 here; put replaces it through withCenter.
        return new Tile(TileKind.PLAZA,
                cityId + "/plaza/" + chunk.x() + "/" + chunk.z(), Set.of(),
                Set.of(), Set.of(), Map.of(), null, null, 0, 0, streetSides);
    }

    private static Tile parkingSurfaceTile(String cityId, CityChunk chunk, ParkingAccess access) {
        // Street connections stay empty, as Tile requires for every kind but STREET.
        return new Tile(TileKind.PARKING,
                cityId + "/parking/" + chunk.x() + "/" + chunk.z(), Set.of(),
                access.directions(), access.vehicleDirections(), Map.of(), null, null);
    }

    private static void put(Map<ChunkKey, Tile> tiles, CapitalCity city, CityChunk chunk,
            Tile tile) {
        put(tiles, city.centerChunkX(), city.centerChunkZ(), chunk, tile);
    }

    private static void put(Map<ChunkKey, Tile> tiles, NaturalSettlementLayout layout,
            CityChunk chunk, Tile tile) {
        put(tiles, layout.centerChunkX(), layout.centerChunkZ(), chunk, tile);
    }

    /**
     * Keys tiles by absolute logical chunk, the center plus the relative chunk, and stamps the
     * center on the tile so buildingPadding can rebuild the placement origin. A second tile for
     * the same chunk throws, whatever its kind.
     */
    private static void put(Map<ChunkKey, Tile> tiles, int centerChunkX, int centerChunkZ,
            CityChunk chunk, Tile tile) {
        ChunkKey key = new ChunkKey(Math.addExact(centerChunkX, chunk.x()),
                Math.addExact(centerChunkZ, chunk.z()));
        if (tiles.putIfAbsent(key, tile.withCenter(centerChunkX, centerChunkZ)) != null) {
            throw new IllegalArgumentException("V4 Pine surface has overlapping chunk owners at " + key);
        }
    }

    /**
     * Shifts each logical tile's block span by the offset and lists the tile under every
     * destination chunk from floorDiv(min) to floorDiv(max). With offset x = 8 and logical chunk
     * 3, blocks 56..71 put the tile under chunks 3 and 4; an offset that is a multiple of 16 gives
     * one chunk.
     */
    private static Map<ChunkKey, List<PlacedTile>> indexDestinationTiles(
            Map<ChunkKey, Tile> tiles, int layoutOffsetX, int layoutOffsetZ) {
        Map<ChunkKey, List<PlacedTile>> indexed = new HashMap<>();
        tiles.forEach((center, tile) -> {
            int minX = Math.addExact(center.minBlockX(), layoutOffsetX);
            int minZ = Math.addExact(center.minBlockZ(), layoutOffsetZ);
            int maxX = Math.addExact(minX, CHUNK_SIZE - 1);
            int maxZ = Math.addExact(minZ, CHUNK_SIZE - 1);
            PlacedTile placed = new PlacedTile(center, tile);
            for (int destinationX = Math.floorDiv(minX, CHUNK_SIZE);
                    destinationX <= Math.floorDiv(maxX, CHUNK_SIZE); destinationX++) {
                for (int destinationZ = Math.floorDiv(minZ, CHUNK_SIZE);
                        destinationZ <= Math.floorDiv(maxZ, CHUNK_SIZE); destinationZ++) {
                    indexed.computeIfAbsent(new ChunkKey(destinationX, destinationZ),
                            ignored -> new ArrayList<>()).add(placed);
                }
            }
        });
        HashMap<ChunkKey, List<PlacedTile>> ordered = new HashMap<>();
        // Each chunk's tiles are sorted by logical chunk, so tile order in writesForChunk does not
        // depend on map iteration.
        indexed.forEach((key, tilesInChunk) -> ordered.put(key,
                tilesInChunk.stream().sorted(Comparator.comparing(PlacedTile::logicalChunk)).toList()));
        return Map.copyOf(ordered);
    }

    /** Shifts one logical tile's writes by the layout offset, dropping writes past gateway limits. */
    private List<SurfaceWrite> translatedTileWrites(PlacedTile placed) {
        // Surface states are recomputed at the destination position by translatedState, since
        // palette and paving states are chosen by global coordinates; the result is sorted.
        List<SurfaceWrite> logicalWrites = logicalTileWrites(placed);
        ArrayList<SurfaceWrite> translated = new ArrayList<>(logicalWrites.size());
        for (SurfaceWrite source : logicalWrites) {
            int globalX = Math.addExact(source.position().x(), layoutOffsetX);
            int globalZ = Math.addExact(source.position().z(), layoutOffsetZ);
            if (!insideGatewayBoundary(placed.tile(), globalX, globalZ)) {
                continue;
            }
            CityBlockPoint position = new CityBlockPoint(globalX, source.position().y(), globalZ);
            translated.add(new SurfaceWrite(position, translatedState(placed, source, globalX, globalZ),
                    source.ownerId(), source.kind(), source.layer(), source.groundRole(), source.roadRole()));
        }
        return ordered(translated);
    }

    /**
     * Picks the generator for the tile's kind at its logical chunk. Plazas and parks use the
     * assigned variant, parking and footpaths fall back to tileVariant, and streets do not use the
     * ground palette.
     */
    private List<SurfaceWrite> logicalTileWrites(PlacedTile placed) {
        Tile tile = placed.tile();
        ChunkKey logical = placed.logicalChunk();
        return switch (tile.kind()) {
            case STREET -> streetTile(logical, groundY, tile.streetConnections(), tile.ownerId());
            case PLAZA -> publicTile(logical, groundY, tile.ownerId(), TileKind.PLAZA,
                    groundPalette, tile.plazaStreetSides(), variantOf(placed));
            case PARKING -> publicTile(logical, groundY, tile.ownerId(), TileKind.PARKING,
                    groundPalette, tile.parkingAccessDirections());
            case PARK -> publicTile(logical, groundY, tile.ownerId(), TileKind.PARK, groundPalette, Set.of(),
                    variantOf(placed));
            case FOOTPATH -> publicTile(logical, groundY, tile.ownerId(), TileKind.FOOTPATH, groundPalette);
            case BUILDING_PADDING -> buildingPadding(logical, groundY, tile, groundPalette);
        };
    }

    /** Variants are keyed by logical chunk; without an assigned variant the tile's own variant is used. */
    private int variantOf(PlacedTile placed) {
        // publicVariants is keyed by logical chunk, so a tile keeps its variant whatever the
        // offset.
        Integer variant = publicVariants == null ? null
                : publicVariants.get(V4PublicSpaceProps.BlockPosKey.of(
                        placed.logicalChunk().x(), placed.logicalChunk().z()));
        return variant != null ? variant
                : tileVariant(placed.tile().kind(), placed.tile().ownerId(),
                        placed.logicalChunk().x(), placed.logicalChunk().z());
    }

    /**
     * Only street tiles carry limits. NORTH keeps z >= limit, SOUTH z <= limit, WEST x >= limit
     * and EAST x <= limit, all in destination coordinates. With a NORTH limit of 100, z = 99 is
     * dropped and z = 100 kept; a tile with no limits keeps everything.
     */
    private static boolean insideGatewayBoundary(Tile tile, int globalX, int globalZ) {
        for (Map.Entry<PrimaryTraderSite.Direction, Integer> boundary : tile.gatewayLimits().entrySet()) {
            int allowed = switch (boundary.getKey()) {
                case NORTH -> globalZ >= boundary.getValue() ? 1 : 0;
                case SOUTH -> globalZ <= boundary.getValue() ? 1 : 0;
                case WEST -> globalX >= boundary.getValue() ? 1 : 0;
                case EAST -> globalX <= boundary.getValue() ? 1 : 0;
            };
            if (allowed == 0) {
                return false;
            }
        }
        return true;
    }

    private BlockState translatedState(PlacedTile placed, SurfaceWrite source, int globalX,
                                       int globalZ) {
        // Support, clearance and decoration keep their logical states; only the walkable surface
        // is re-picked.
        if (source.layer() != Layer.SURFACE) {
            return source.state();
        }
        TileKind kind = placed.tile().kind();
        // Local coordinates come from the logical chunk, so markings and footpath crosses keep
        // their layout while the block state is chosen at the destination position.
        int localX = Math.subtractExact(source.position().x(),
                placed.logicalChunk().minBlockX());
        int localZ = Math.subtractExact(source.position().z(),
                placed.logicalChunk().minBlockZ());
        return switch (kind) {
            // Street states are recomputed from the road role at the destination, with the center
            // marking chosen by the same axis rule as in streetTile.
            case STREET -> {
                V4CityRoadPalette.SurfaceRole role = Objects.requireNonNull(
                        source.roadRole(), "street role");
                if (role == V4CityRoadPalette.SurfaceRole.CENTER_MARKING) {
                    boolean northSouth = placed.tile().streetConnections()
                            .contains(PrimaryTraderSite.Direction.NORTH)
                            || placed.tile().streetConnections()
                            .contains(PrimaryTraderSite.Direction.SOUTH);
                    boolean eastWest = placed.tile().streetConnections()
                            .contains(PrimaryTraderSite.Direction.EAST)
                            || placed.tile().streetConnections()
                            .contains(PrimaryTraderSite.Direction.WEST);
                    boolean centerSelectsZ = northSouth && (!eastWest || localX == ROAD_CENTER);
                    yield V4CityRoadPalette.centerMarkingState(centerSelectsZ ? globalZ : globalX);
                }
                yield V4CityRoadPalette.state(role, globalX, globalZ);
            }
            case PLAZA, PARKING, PARK, FOOTPATH -> publicGround(kind, localX, localZ,
                    variantOf(placed), globalX, globalZ, groundPalette,
                    kind == TileKind.PLAZA ? placed.tile().plazaStreetSides()
                            : placed.tile().parkingAccessDirections());
            // A padding surface equal to the paving state at its logical position is re-paved at
            // the destination; any other padding surface takes palette ground there.
            case BUILDING_PADDING -> isPavingState(source.state(), source.position().x(),
                    source.position().z()) ? paving(globalX, globalZ)
                    : groundPalette.groundAt(globalX, globalZ);
        };
    }

    private static boolean isPavingState(BlockState state, int globalX, int globalZ) {
        return state.equals(paving(globalX, globalZ));
    }

    /**
     * Checks the full translated writes of every tile, not clipped to chunks, and every authored
     * write. Only surface-layer writes are tested, each against groundY.
     */
    private void validateTerrainBinding(Map<ChunkKey, Tile> tiles,
            Map<ChunkKey, List<SurfaceWrite>> authoredApproaches,
            FinalTerrainBinding terrainBinding) {
        for (Map.Entry<ChunkKey, Tile> entry : tiles.entrySet()) {
            for (SurfaceWrite write : translatedTileWrites(new PlacedTile(entry.getKey(), entry.getValue()))) {
                requireFinalTerrainColumn(write, terrainBinding);
            }
        }
        authoredApproaches.values()
                .forEach(writes -> writes.forEach(write -> requireFinalTerrainColumn(
                        write, terrainBinding)));
    }

    private void requireFinalTerrainColumn(SurfaceWrite write, FinalTerrainBinding terrainBinding) {
        if (write.layer() != Layer.SURFACE) {
            return;
        }
        terrainBinding.requireSurface(write.position().x(), write.position().z(), groundY,
                write.ownerId());
    }

    /**
     * The capital check needs four things at (x, z): a terrain column, a CITY_SURFACE reservation
     * on it, a terrain sample, and a target ground height equal to the surface height.
     */
    private static FinalTerrainBinding capitalTerrainBinding(CapitalTerrainPlanV4 terrainPlan) {
        CapitalTerrainPlanV4 boundTerrain = Objects.requireNonNull(terrainPlan,
                "bound V4 capital terrain plan");
        return (x, z, surfaceY, ownerId) -> {
            Optional<CapitalTerrainPlanV4.Column> terrain = boundTerrain.columnAt(x, z);
            if (terrain.isEmpty()
                    || !terrain.orElseThrow().isReserved(CapitalTerrainPlanV4.Reservation.CITY_SURFACE)
                    || !boundTerrain.hasTerrainSampleAt(x, z)
                    || boundTerrain.targetGroundYAt(x, z) != surfaceY) {
                throw new IllegalArgumentException("V4 capital surface is not on the final reserved terrain profile at "
                        + x + "," + z + " for " + ownerId);
            }
        };
    }

    /**
     * The additional check needs a reserved surface column whose target ground equals the surface
     * height. An absent target compares as Integer.MIN_VALUE, below any accepted ground height,
     * and fails. The layout is checked for equality again on each call.
     */
    private static FinalTerrainBinding additionalTerrainBinding(DtcV4AdditionalCityTerrainPlan terrainPlan,
            NaturalSettlementLayout persistedLayout) {
        return (x, z, surfaceY, ownerId) -> {
            if (!terrainPlan.isReservedSurfaceColumn(x, z)
                    || terrainPlan.targetGroundY(x, z).orElse(Integer.MIN_VALUE) != surfaceY
                    || !terrainPlan.requireLayout(persistedLayout.cityId()).equals(persistedLayout)) {
                throw new IllegalArgumentException("V4 additional-city surface is not on its final reserved terrain profile at "
                        + x + "," + z + " for " + ownerId);
            }
        };
    }

    /**
     * Copies each chunk list and rejects any write outside its key chunk; Map.copyOf and
     * List.copyOf also reject nulls.
     */
    private static Map<ChunkKey, List<SurfaceWrite>> immutableWriteIndex(
            Map<ChunkKey, List<SurfaceWrite>> indexed) {
        HashMap<ChunkKey, List<SurfaceWrite>> copy = new HashMap<>();
        Objects.requireNonNull(indexed, "surface write index").forEach((key, writes) -> {
            ChunkKey owner = Objects.requireNonNull(key, "surface write chunk");
            List<SurfaceWrite> copiedWrites = List.copyOf(writes);
            if (copiedWrites.stream().anyMatch(write -> !owner.contains(write.position()))) {
                throw new IllegalArgumentException(
                        "Indexed surface write lies outside its destination chunk");
            }
            copy.put(owner, copiedWrites);
        });
        return Map.copyOf(copy);
    }

    /**
     * Returns an unmodifiable sorted list and leaves the input as it was.
     */
    private static List<SurfaceWrite> ordered(List<SurfaceWrite> writes) {
        return writes.stream().sorted(WRITE_ORDER).toList();
    }

    /**
     * Accepts ground heights from -63 to 314 inclusive, so the stone support at groundY - 1 lies
     * no lower than -64.
     */
    private static void requireVerticalRoom(int groundY) {
        if (groundY < -63 || groundY > 314) {
            throw new IllegalArgumentException("V4 city surface lacks its five-block vertical clearance");
        }
    }

    /**
     * Every owner id must start with b7_cities:, so ids built from a city id pass only when the
     * city id has that prefix.
     */
    private static String requireOwner(String ownerId) {
        Objects.requireNonNull(ownerId, "surface owner ID");
        if (!ownerId.startsWith("b7_cities:")) {
            throw new IllegalArgumentException("Surface write has no DTC Cities owner");
        }
        return ownerId;
    }

    /**
     * Pairs a tile with its logical chunk, the key it had before the layout offset; the same
     * PlacedTile may sit under several destination chunks.
     */
    private record PlacedTile(ChunkKey logicalChunk, Tile tile) {
        private PlacedTile {
            Objects.requireNonNull(logicalChunk, "logical tile chunk");
            Objects.requireNonNull(tile, "surface tile");
        }
    }

    /**
     * Logical content of one chunk. The compact constructor enforces which fields each kind may
     * fill; centerChunkX/Z start at 0 and are set by withCenter when put stores the tile.
     */
    private record Tile(TileKind kind, String ownerId,
                        Set<PrimaryTraderSite.Direction> streetConnections,
                        /** Edges a parking tile can be entered from. */
                        Set<PrimaryTraderSite.Direction> parkingAccessDirections,
                        /** Subset of the parking access edges open to vehicles. */
                        Set<PrimaryTraderSite.Direction> parkingVehicleAccessDirections,
                        Map<PrimaryTraderSite.Direction, Integer> gatewayLimits,
                        CityBuildingPlacement placement, CityBuildingCandidate candidate,
                        int centerChunkX, int centerChunkZ,
                        /** Plaza edges that face streets. */
                        Set<PrimaryTraderSite.Direction> plazaStreetSides) {
        private Tile(TileKind kind, String ownerId,
                     Set<PrimaryTraderSite.Direction> streetConnections,
                     Map<PrimaryTraderSite.Direction, Integer> gatewayLimits,
                     CityBuildingPlacement placement, CityBuildingCandidate candidate) {
            this(kind, ownerId, streetConnections, Set.of(), Set.of(), gatewayLimits,
                    placement, candidate, 0, 0, Set.of());
        }

        private Tile(TileKind kind, String ownerId,
                     Set<PrimaryTraderSite.Direction> streetConnections,
                     Set<PrimaryTraderSite.Direction> parkingAccessDirections,
                     Set<PrimaryTraderSite.Direction> parkingVehicleAccessDirections,
                     Map<PrimaryTraderSite.Direction, Integer> gatewayLimits,
                     CityBuildingPlacement placement, CityBuildingCandidate candidate) {
            this(kind, ownerId, streetConnections, parkingAccessDirections,
                    parkingVehicleAccessDirections, gatewayLimits, placement, candidate, 0, 0, Set.of());
        }

        private Tile {
            Objects.requireNonNull(kind, "surface tile kind");
            ownerId = requireOwner(ownerId);
            streetConnections = Set.copyOf(Objects.requireNonNull(streetConnections, "street connections"));
            parkingAccessDirections = Set.copyOf(Objects.requireNonNull(parkingAccessDirections,
                    "parking access directions"));
            parkingVehicleAccessDirections = Set.copyOf(Objects.requireNonNull(
                    parkingVehicleAccessDirections, "parking vehicle access directions"));
            gatewayLimits = Map.copyOf(Objects.requireNonNull(gatewayLimits, "gateway limits"));
            plazaStreetSides = Set.copyOf(Objects.requireNonNull(plazaStreetSides, "plaza street sides"));
            // Rules: a tile is padding exactly when placement and candidate are both set, and a
            // street exactly when it has connections. Parking sets appear only on parking, with
            // vehicle sides a subset of access sides. Gateway limits appear only on streets and
            // only on connected sides; plaza sides appear only on plazas.
            if ((kind == TileKind.BUILDING_PADDING) != (placement != null && candidate != null)
                    || (kind == TileKind.STREET) != !streetConnections.isEmpty()
                    || kind != TileKind.PARKING && !parkingAccessDirections.isEmpty()
                    || kind != TileKind.PARKING && !parkingVehicleAccessDirections.isEmpty()
                    || !parkingAccessDirections.containsAll(parkingVehicleAccessDirections)
                    || !streetConnections.containsAll(gatewayLimits.keySet())
                    || kind != TileKind.STREET && !gatewayLimits.isEmpty()
                    || kind != TileKind.PLAZA && !plazaStreetSides.isEmpty()) {
                throw new IllegalArgumentException("Invalid V4 surface tile payload");
            }
        }

        /**
         * Copies every field except the center, which buildingPadding needs to locate the
         * placement.
         */
        private Tile withCenter(int chunkX, int chunkZ) {
            return new Tile(kind, ownerId, streetConnections, parkingAccessDirections,
                    parkingVehicleAccessDirections, gatewayLimits, placement, candidate,
                    chunkX, chunkZ, plazaStreetSides);
        }
    }

    /** Public parking access sides (streets and footpaths) and the subset open to vehicles. */
    record ParkingAccess(Set<PrimaryTraderSite.Direction> directions,
            Set<PrimaryTraderSite.Direction> vehicleDirections) {
        /**
         * Requires at least one access side, and the vehicle sides must be among the access sides.
         */
        ParkingAccess {
            directions = Set.copyOf(Objects.requireNonNull(directions, "parking access directions"));
            vehicleDirections = Set.copyOf(Objects.requireNonNull(vehicleDirections, "parking vehicle access directions"));
            if (directions.isEmpty()) {
                throw new IllegalArgumentException("Parking access is empty");
            }
            if (!directions.containsAll(vehicleDirections)) {
                throw new IllegalArgumentException("Parking vehicle access is not part of its public access");
            }
        }
    }

    /**
     * Per terminal street chunk, the outward sides and the block limit of each side.
     */
    private record GatewayTerminals(Map<CityChunk, EnumSet<PrimaryTraderSite.Direction>> directions,
            Map<CityChunk, Map<PrimaryTraderSite.Direction, Integer>> limits) {
        private GatewayTerminals {
            Objects.requireNonNull(directions, "gateway directions");
            Objects.requireNonNull(limits, "gateway limits");
        }
    }
}

/*
 * Holds a city's settlement plan, terrain regions and per-cell first-air heights as one
 * self-checking record that can be stored and checked again when the city is loaded. The capture
 * overloads fill in up to three binding hashes: one over the materialization spec, one over the
 * city spec and one over the build result. They then seal everything with a payload hash taken
 * over the canonical encoding of the content. Decoding through CODEC runs the canonical
 * constructor, so every rule it enforces also holds for stored data. At load time, requireCurrent,
 * requireCity and requireBuildMetadata recompute each hash from live inputs and compare.
 * restoreCityPlan rebuilds a CityPlan only after requireCity passes.
 */
package de.quavero.settlements.runtime.worldgen.v3.plan;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.RoadPlanDescriptor;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldAnchor;
import de.quavero.settlements.runtime.api.WorldFetchCandidate;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldMissionMarker;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.planner.BuildingPlacement;
import de.quavero.settlements.runtime.planner.CardinalDirection;
import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.Plot;
import de.quavero.settlements.runtime.planner.RoadGraph;
import de.quavero.settlements.runtime.planner.RoadNetworkPlan;
import de.quavero.settlements.runtime.planner.RoadPlacement;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.SettlementStructureBuilder;
import de.quavero.settlements.runtime.worldgen.StructurePlacement;
import de.quavero.settlements.runtime.worldgen.terrain.CityPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;

/**
 * The canonical constructor checks every component. The identity is pinned to version 1 with
 * generator and layout version 8. Region ids are unique and their target heights span at most
 * twenty blocks. The height map covers exactly the plan's cells. All four hashes are 64 hex
 * characters. payloadHash equals the recomputed content hash. Any instance that exists has passed
 * these checks.
 */
public record WorldBlueprintV3CityReplayPayload(
    int version,
    int generatorVersion,
    int cityLayoutVersion,
    SettlementPlan settlementPlan,
    List<TerrainRegion> terrainRegions,
    Map<GridPos, Integer> cellSurfaceHeights,
    String materializationBindingHash,
    String citySpecHash,
    String buildMetadataHash,
    String payloadHash) {
  /**
   * Both CONTENT_CODEC and PERSISTED_CODEC read this field through intRange(CURRENT_VERSION,
   * CURRENT_VERSION), and the constructor compares against it too. Raising it therefore makes
   * every stored payload with the old value fail to decode.
   */
  public static final int CURRENT_VERSION = 1;
  /**
   * requireCity demands that the city spec's protected bounds equal its built bounds expanded by
   * this many blocks, and that every terrain region lies inside them.
   */
  private static final int CURRENT_LOCATION_HALO_BLOCKS = 384;
  /**
   * Marks a hash that a capture overload has not bound. requireMaterialization, requireCity and
   * requireBuildMetadata each reject a payload whose corresponding hash still equals it, even when
   * a recomputed value would happen to match.
   */
  private static final String UNBOUND_HASH = "0".repeat(64);

  /**
   * Grid cells are stored as an object with x and z fields. All set and map codecs below build on
   * this one.
   */
  private static final Codec<GridPos> GRID_POS_CODEC = RecordCodecBuilder.create(instance -> instance
      .group(
          Codec.INT.fieldOf("x").forGetter(GridPos::x),
          Codec.INT.fieldOf("z").forGetter(GridPos::z))
      .apply(instance, GridPos::new));

  /**
   * Block coordinates used by road segment endpoints, junctions and height samples.
   */
  private static final Codec<RoadNetworkPlan.BlockPoint> BLOCK_POINT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.INT.fieldOf("x").forGetter(RoadNetworkPlan.BlockPoint::x),
              Codec.INT.fieldOf("y").forGetter(RoadNetworkPlan.BlockPoint::y),
              Codec.INT.fieldOf("z").forGetter(RoadNetworkPlan.BlockPoint::z))
          .apply(instance, RoadNetworkPlan.BlockPoint::new));

  /**
   * Axis-aligned block rectangle on the x/z plane, used for access segment surfaces.
   */
  private static final Codec<RoadNetworkPlan.BlockRect> BLOCK_RECT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.INT.fieldOf("min_x").forGetter(RoadNetworkPlan.BlockRect::minX),
              Codec.INT.fieldOf("min_z").forGetter(RoadNetworkPlan.BlockRect::minZ),
              Codec.INT.fieldOf("max_x").forGetter(RoadNetworkPlan.BlockRect::maxX),
              Codec.INT.fieldOf("max_z").forGetter(RoadNetworkPlan.BlockRect::maxZ))
          .apply(instance, RoadNetworkPlan.BlockRect::new));

  /**
   * A sampled block point paired with the surface height measured there, used in both public and
   * access segment height profiles.
   */
  private static final Codec<RoadNetworkPlan.HeightSample> HEIGHT_SAMPLE_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              BLOCK_POINT_CODEC.fieldOf("point").forGetter(RoadNetworkPlan.HeightSample::point),
              Codec.INT.fieldOf("surface_y").forGetter(RoadNetworkPlan.HeightSample::surfaceY))
          .apply(instance, RoadNetworkPlan.HeightSample::new));

  /**
   * All enum codecs come from enumCodec. They write lowercase constant names and read names back
   * case-insensitively, so renaming a constant breaks decoding of stored payloads and changes
   * their hashes.
   */
  private static final Codec<CardinalDirection> DIRECTION_CODEC =
      enumCodec(CardinalDirection.class);
  private static final Codec<Geometry.QuarterRotation> ROTATION_CODEC =
      enumCodec(Geometry.QuarterRotation.class);
  private static final Codec<SettlementSize> SETTLEMENT_SIZE_CODEC =
      enumCodec(SettlementSize.class);
  private static final Codec<RoadNetworkPlan.RoadClass> NETWORK_ROAD_CLASS_CODEC =
      enumCodec(RoadNetworkPlan.RoadClass.class);
  private static final Codec<RoadNetworkPlan.EndpointRole> ENDPOINT_ROLE_CODEC =
      enumCodec(RoadNetworkPlan.EndpointRole.class);
  private static final Codec<RoadNetworkPlan.TerminalRole> TERMINAL_ROLE_CODEC =
      enumCodec(RoadNetworkPlan.TerminalRole.class);
  private static final Codec<CityDistrictLayout.DistrictRole> DISTRICT_ROLE_CODEC =
      enumCodec(CityDistrictLayout.DistrictRole.class);
  private static final Codec<CityDistrictLayout.ExpansionRole> EXPANSION_ROLE_CODEC =
      enumCodec(CityDistrictLayout.ExpansionRole.class);
  private static final Codec<TerrainRegion.Kind> TERRAIN_KIND_CODEC =
      enumCodec(TerrainRegion.Kind.class);

  /**
   * Sets have no reliable iteration order. Encoding sorts the cells first so the same set always
   * produces the same list, which contentHash depends on. Decoding rejects a list that names the
   * same cell twice.
   */
  private static final Codec<Set<GridPos>> GRID_SET_CODEC = GRID_POS_CODEC
      .listOf()
      .comapFlatMap(
          WorldBlueprintV3CityReplayPayload::decodeGridSet,
          WorldBlueprintV3CityReplayPayload::encodeGridSet);

  /**
   * Terminal roles are written sorted by enum ordinal, and a repeated role fails decoding. This
   * keeps the encoded list unique and in a fixed order.
   */
  private static final Codec<Set<RoadNetworkPlan.TerminalRole>> TERMINAL_ROLES_CODEC = enumSetCodec(
      TERMINAL_ROLE_CODEC,
      RoadNetworkPlan.TerminalRole.class);

  /**
   * One road-graph cell together with the directions it connects to. This is the list element that
   * RoadGraph is flattened into for storage.
   */
  private static final Codec<CellConnections> CELL_CONNECTIONS_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              GRID_POS_CODEC.fieldOf("cell").forGetter(CellConnections::cell),
              DIRECTION_CODEC.listOf()
                  .fieldOf("directions")
                  .forGetter(CellConnections::directions))
          .apply(instance, CellConnections::new));

  /**
   * Stores the road graph as a list of per-cell connection entries, sorted by cell on encode.
   * Decoding rejects a repeated cell, or a repeated direction within a cell, instead of silently
   * merging them.
   */
  private static final Codec<RoadGraph> ROAD_GRAPH_CODEC = CELL_CONNECTIONS_CODEC
      .listOf()
      .comapFlatMap(
          WorldBlueprintV3CityReplayPayload::decodeRoadGraph,
          WorldBlueprintV3CityReplayPayload::encodeRoadGraph);

  /**
   * A single cell-to-road-class pair, the element used to store the network's cell class map as a
   * list.
   */
  private static final Codec<RoadClassCell> ROAD_CLASS_CELL_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              GRID_POS_CODEC.fieldOf("cell").forGetter(RoadClassCell::cell),
              NETWORK_ROAD_CLASS_CODEC.fieldOf("road_class")
                  .forGetter(RoadClassCell::roadClass))
          .apply(instance, RoadClassCell::new));

  /**
   * Stores the cell class map as a list sorted by cell. Decoding rejects a cell that appears twice
   * rather than letting the later entry win.
   */
  private static final Codec<Map<GridPos, RoadNetworkPlan.RoadClass>> ROAD_CLASS_MAP_CODEC = ROAD_CLASS_CELL_CODEC
      .listOf()
      .comapFlatMap(
          WorldBlueprintV3CityReplayPayload::decodeRoadClassMap,
          WorldBlueprintV3CityReplayPayload::encodeRoadClassMap);

  /**
   * A single cell-to-endpoint-role pair, the element used to store the endpoint role map as a
   * list.
   */
  private static final Codec<EndpointCell> ENDPOINT_CELL_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              GRID_POS_CODEC.fieldOf("cell").forGetter(EndpointCell::cell),
              ENDPOINT_ROLE_CODEC.fieldOf("role").forGetter(EndpointCell::role))
          .apply(instance, EndpointCell::new));

  /**
   * Stores the endpoint role map as a list sorted by cell. As with the class map, decoding fails
   * on a duplicate cell.
   */
  private static final Codec<Map<GridPos, RoadNetworkPlan.EndpointRole>> ENDPOINT_MAP_CODEC = ENDPOINT_CELL_CODEC
      .listOf()
      .comapFlatMap(
          WorldBlueprintV3CityReplayPayload::decodeEndpointMap,
          WorldBlueprintV3CityReplayPayload::encodeEndpointMap);

  /**
   * apply hands the fields to the PublicSegment constructor by position, so the order of entries
   * in group must match that constructor's parameters. The height profile and affected cells are
   * plain lists, so their order and any repeats are stored exactly as given.
   */
  private static final Codec<RoadNetworkPlan.PublicSegment> PUBLIC_SEGMENT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.STRING.fieldOf("segment_id").forGetter(RoadNetworkPlan.PublicSegment::segmentId),
              NETWORK_ROAD_CLASS_CODEC.fieldOf("road_class")
                  .forGetter(RoadNetworkPlan.PublicSegment::roadClass),
              Codec.INT.fieldOf("width").forGetter(RoadNetworkPlan.PublicSegment::width),
              GRID_POS_CODEC.fieldOf("start_cell")
                  .forGetter(RoadNetworkPlan.PublicSegment::startCell),
              GRID_POS_CODEC.fieldOf("end_cell")
                  .forGetter(RoadNetworkPlan.PublicSegment::endCell),
              BLOCK_POINT_CODEC.fieldOf("start").forGetter(RoadNetworkPlan.PublicSegment::start),
              BLOCK_POINT_CODEC.fieldOf("end").forGetter(RoadNetworkPlan.PublicSegment::end),
              HEIGHT_SAMPLE_CODEC.listOf()
                  .fieldOf("height_profile")
                  .forGetter(RoadNetworkPlan.PublicSegment::heightProfile),
              GRID_POS_CODEC.listOf()
                  .fieldOf("affected_grid_cells")
                  .forGetter(RoadNetworkPlan.PublicSegment::affectedGridCells))
          .apply(instance, RoadNetworkPlan.PublicSegment::new));

  /**
   * Describes how a plot's connector links to the public road. Like the public segment codec, it
   * passes all fourteen fields to the constructor positionally. The terminal roles go through
   * TERMINAL_ROLES_CODEC, so they are deduplicated and ordinal-sorted, while the surface
   * rectangles and height profile keep their list order.
   */
  private static final Codec<RoadNetworkPlan.AccessSegment> ACCESS_SEGMENT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.STRING.fieldOf("segment_id")
                  .forGetter(RoadNetworkPlan.AccessSegment::segmentId),
              Codec.STRING.fieldOf("plot_id").forGetter(RoadNetworkPlan.AccessSegment::plotId),
              Codec.STRING.fieldOf("building_asset_id")
                  .forGetter(RoadNetworkPlan.AccessSegment::buildingAssetId),
              Codec.STRING.fieldOf("connector_id")
                  .forGetter(RoadNetworkPlan.AccessSegment::connectorId),
              GRID_POS_CODEC.fieldOf("road_cell")
                  .forGetter(RoadNetworkPlan.AccessSegment::roadCell),
              GRID_POS_CODEC.fieldOf("lot_cell")
                  .forGetter(RoadNetworkPlan.AccessSegment::lotCell),
              DIRECTION_CODEC.fieldOf("direction_to_road")
                  .forGetter(RoadNetworkPlan.AccessSegment::directionToRoad),
              Codec.INT.fieldOf("width").forGetter(RoadNetworkPlan.AccessSegment::width),
              Codec.STRING.fieldOf("connection_category")
                  .forGetter(RoadNetworkPlan.AccessSegment::connectionCategory),
              BLOCK_POINT_CODEC.fieldOf("public_junction")
                  .forGetter(RoadNetworkPlan.AccessSegment::publicJunction),
              BLOCK_POINT_CODEC.fieldOf("connector")
                  .forGetter(RoadNetworkPlan.AccessSegment::connector),
              BLOCK_RECT_CODEC.listOf()
                  .fieldOf("surface_rectangles")
                  .forGetter(RoadNetworkPlan.AccessSegment::surfaceRectangles),
              HEIGHT_SAMPLE_CODEC.listOf()
                  .fieldOf("height_profile")
                  .forGetter(RoadNetworkPlan.AccessSegment::heightProfile),
              TERMINAL_ROLES_CODEC.fieldOf("terminal_roles")
                  .forGetter(RoadNetworkPlan.AccessSegment::terminalRoles))
          .apply(instance, RoadNetworkPlan.AccessSegment::new));

  /**
   * The full road network plan. The two per-cell maps go through the sorting list codecs above, so
   * the encoded form does not depend on how the maps iterate.
   */
  private static final Codec<RoadNetworkPlan> ROAD_NETWORK_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              GRID_POS_CODEC.fieldOf("official_entrance")
                  .forGetter(RoadNetworkPlan::officialEntrance),
              DIRECTION_CODEC.fieldOf("entrance_outward")
                  .forGetter(RoadNetworkPlan::entranceOutward),
              ROAD_CLASS_MAP_CODEC.fieldOf("cell_classes")
                  .forGetter(RoadNetworkPlan::cellClasses),
              ENDPOINT_MAP_CODEC.fieldOf("endpoint_roles")
                  .forGetter(RoadNetworkPlan::endpointRoles),
              PUBLIC_SEGMENT_CODEC.listOf()
                  .fieldOf("public_segments")
                  .forGetter(RoadNetworkPlan::publicSegments),
              ACCESS_SEGMENT_CODEC.listOf()
                  .fieldOf("access_segments")
                  .forGetter(RoadNetworkPlan::accessSegments),
              Codec.INT.fieldOf("road_width").forGetter(RoadNetworkPlan::roadWidth),
              Codec.INT.fieldOf("corridor_width").forGetter(RoadNetworkPlan::corridorWidth),
              Codec.INT.fieldOf("inherited_connector_width")
                  .forGetter(RoadNetworkPlan::inheritedConnectorWidth))
          .apply(instance, RoadNetworkPlan::new));

  /**
   * One road template placement on a grid cell. Its placement seed is stored as a long so replays
   * place the same variant.
   */
  private static final Codec<RoadPlacement> ROAD_PLACEMENT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.STRING.fieldOf("road_asset_id")
                  .forGetter(RoadPlacement::roadAssetId),
              GRID_POS_CODEC.fieldOf("cell").forGetter(RoadPlacement::cell),
              ROTATION_CODEC.fieldOf("rotation").forGetter(RoadPlacement::rotation),
              Codec.LONG.fieldOf("placement_seed").forGetter(RoadPlacement::placementSeed))
          .apply(instance, RoadPlacement::new));

  /**
   * A building plot: id, anchor cell, frontage direction and footprint in blocks.
   */
  private static final Codec<Plot> PLOT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.STRING.fieldOf("id").forGetter(Plot::id),
              GRID_POS_CODEC.fieldOf("cell").forGetter(Plot::cell),
              DIRECTION_CODEC.fieldOf("frontage").forGetter(Plot::frontage),
              Codec.INT.fieldOf("width_blocks").forGetter(Plot::widthBlocks),
              Codec.INT.fieldOf("depth_blocks").forGetter(Plot::depthBlocks))
          .apply(instance, Plot::new));

  /**
   * The occupied cells use GRID_SET_CODEC, so they are written sorted and rejected on duplicates.
   * The rotation is stored as an enum name, not a number.
   */
  private static final Codec<BuildingPlacement> BUILDING_PLACEMENT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.STRING.fieldOf("building_asset_id")
                  .forGetter(BuildingPlacement::buildingAssetId),
              PLOT_CODEC.fieldOf("plot").forGetter(BuildingPlacement::plot),
              ROTATION_CODEC.fieldOf("rotation").forGetter(BuildingPlacement::rotation),
              Codec.BOOL.fieldOf("mirror").forGetter(BuildingPlacement::mirror),
              Codec.LONG.fieldOf("placement_seed")
                  .forGetter(BuildingPlacement::placementSeed),
              GRID_SET_CODEC.fieldOf("occupied_cells")
                  .forGetter(BuildingPlacement::occupiedCells))
          .apply(
              instance,
              (
                  assetId,
                  plot,
                  rotation,
                  mirror,
                  seed,
                  occupied) -> new BuildingPlacement(assetId, plot, rotation, mirror, seed, occupied)));

  /**
   * Bridge limits and block choices attached to each district connector. The structural block ids
   * are a plain list and keep their given order.
   */
  private static final Codec<CityDistrictLayout.BridgeRule> BRIDGE_RULE_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.BOOL.fieldOf("enabled").forGetter(CityDistrictLayout.BridgeRule::enabled),
              Codec.INT.fieldOf("minimum_water_span")
                  .forGetter(CityDistrictLayout.BridgeRule::minimumWaterSpan),
              Codec.INT.fieldOf("maximum_water_span")
                  .forGetter(CityDistrictLayout.BridgeRule::maximumWaterSpan),
              Codec.INT.fieldOf("maximum_pier_depth")
                  .forGetter(CityDistrictLayout.BridgeRule::maximumPierDepth),
              Codec.INT.fieldOf("maximum_bank_height_difference")
                  .forGetter(CityDistrictLayout.BridgeRule::maximumBankHeightDifference),
              Codec.INT.fieldOf("minimum_pillar_spacing")
                  .forGetter(CityDistrictLayout.BridgeRule::minimumPillarSpacing),
              Codec.INT.fieldOf("maximum_pillar_spacing")
                  .forGetter(CityDistrictLayout.BridgeRule::maximumPillarSpacing),
              Codec.INT.fieldOf("maximum_bridges_per_connector")
                  .forGetter(CityDistrictLayout.BridgeRule::maximumBridgesPerConnector),
              Codec.STRING.fieldOf("asphalt_block_id")
                  .forGetter(CityDistrictLayout.BridgeRule::asphaltBlockId),
              Codec.STRING.fieldOf("sidewalk_block_id")
                  .forGetter(CityDistrictLayout.BridgeRule::sidewalkBlockId),
              Codec.STRING.fieldOf("railing_block_id")
                  .forGetter(CityDistrictLayout.BridgeRule::railingBlockId),
              Codec.STRING.listOf()
                  .fieldOf("structural_block_ids")
                  .forGetter(CityDistrictLayout.BridgeRule::structuralBlockIds),
              Codec.STRING.fieldOf("visual_reference")
                  .forGetter(CityDistrictLayout.BridgeRule::visualReference))
          .apply(instance, CityDistrictLayout.BridgeRule::new));

  /**
   * Road and plot cells are stored as sorted, duplicate-free sets. expectedHeightCells later
   * requires a height for every one of these cells.
   */
  private static final Codec<CityDistrictLayout.District> DISTRICT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.STRING.fieldOf("id").forGetter(CityDistrictLayout.District::id),
              DISTRICT_ROLE_CODEC.fieldOf("role").forGetter(CityDistrictLayout.District::role),
              GRID_SET_CODEC.fieldOf("road_cells")
                  .forGetter(CityDistrictLayout.District::roadCells),
              GRID_SET_CODEC.fieldOf("plot_cells")
                  .forGetter(CityDistrictLayout.District::plotCells),
              Codec.INT.fieldOf("maximum_buildings")
                  .forGetter(CityDistrictLayout.District::maximumBuildings))
          .apply(instance, CityDistrictLayout.District::new));

  /**
   * The connector's road cells are a plain list, because the path between districts is ordered.
   * Unlike the district cell sets, the order is kept and repeats are not checked here.
   */
  private static final Codec<CityDistrictLayout.Connector> DISTRICT_CONNECTOR_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.STRING.fieldOf("id").forGetter(CityDistrictLayout.Connector::id),
              Codec.STRING.fieldOf("from_district_id")
                  .forGetter(CityDistrictLayout.Connector::fromDistrictId),
              Codec.STRING.fieldOf("to_district_id")
                  .forGetter(CityDistrictLayout.Connector::toDistrictId),
              GRID_POS_CODEC.listOf()
                  .fieldOf("ordered_road_cells")
                  .forGetter(CityDistrictLayout.Connector::orderedRoadCells),
              Codec.INT.fieldOf("maximum_height_delta")
                  .forGetter(CityDistrictLayout.Connector::maximumHeightDelta),
              BRIDGE_RULE_CODEC.fieldOf("bridge_rule")
                  .forGetter(CityDistrictLayout.Connector::bridgeRule))
          .apply(instance, CityDistrictLayout.Connector::new));

  /**
   * A reserved road-cell socket where a district may later grow outward, with the radius it keeps
   * free.
   */
  private static final Codec<CityDistrictLayout.ExpansionSocket> EXPANSION_SOCKET_CODEC =
      RecordCodecBuilder
          .create(instance -> instance
              .group(
                  Codec.STRING.fieldOf("id").forGetter(CityDistrictLayout.ExpansionSocket::id),
                  EXPANSION_ROLE_CODEC.fieldOf("role")
                      .forGetter(CityDistrictLayout.ExpansionSocket::role),
                  Codec.STRING.fieldOf("district_id")
                      .forGetter(CityDistrictLayout.ExpansionSocket::districtId),
                  GRID_POS_CODEC.fieldOf("road_cell")
                      .forGetter(CityDistrictLayout.ExpansionSocket::roadCell),
                  DIRECTION_CODEC.fieldOf("outward")
                      .forGetter(CityDistrictLayout.ExpansionSocket::outward),
                  Codec.INT.fieldOf("reserved_radius_blocks")
                      .forGetter(CityDistrictLayout.ExpansionSocket::reservedRadiusBlocks))
              .apply(instance, CityDistrictLayout.ExpansionSocket::new));

  /**
   * The district layout. The constructor requires its layout_version to be 8, so any other value
   * fails when a payload is built from the decoded layout.
   */
  private static final Codec<CityDistrictLayout> CITY_LAYOUT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.INT.fieldOf("schema_version")
                  .forGetter(CityDistrictLayout::schemaVersion),
              Codec.INT.fieldOf("layout_version")
                  .forGetter(CityDistrictLayout::layoutVersion),
              Codec.STRING.fieldOf("contract_id")
                  .forGetter(CityDistrictLayout::contractId),
              DISTRICT_CODEC.listOf()
                  .fieldOf("districts")
                  .forGetter(CityDistrictLayout::districts),
              DISTRICT_CONNECTOR_CODEC.listOf()
                  .fieldOf("connectors")
                  .forGetter(CityDistrictLayout::connectors),
              EXPANSION_SOCKET_CODEC.listOf()
                  .fieldOf("expansion_sockets")
                  .forGetter(CityDistrictLayout::expansionSockets))
          .apply(instance, CityDistrictLayout::new));

  /**
   * Stores UUIDs in their standard string form. A parse failure is turned into a DataResult error
   * so decoding reports it instead of throwing.
   */
  private static final Codec<UUID> UUID_CODEC = Codec.STRING
      .comapFlatMap(
          value -> {
            try {
              return DataResult.success(UUID.fromString(value));
            } catch (RuntimeException exception) {
              return DataResult.error(() -> "invalid v8 replay UUID");
            }
          },
          UUID::toString);

  /**
   * The settlement plan's fourteen fields, handed to the SettlementPlan constructor in this order.
   * materialized_layout_version must come out as 8 for the payload constructor to accept the plan.
   */
  private static final Codec<SettlementPlan> SETTLEMENT_PLAN_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              UUID_CODEC.fieldOf("settlement_id").forGetter(SettlementPlan::settlementId),
              Codec.LONG.fieldOf("seed").forGetter(SettlementPlan::seed),
              SETTLEMENT_SIZE_CODEC.fieldOf("requested_size")
                  .forGetter(SettlementPlan::requestedSize),
              SETTLEMENT_SIZE_CODEC.fieldOf("actual_size")
                  .forGetter(SettlementPlan::actualSize),
              Codec.STRING.fieldOf("road_profile").forGetter(SettlementPlan::roadProfile),
              Codec.INT.fieldOf("grid_cell_size").forGetter(SettlementPlan::gridCellSize),
              ROAD_GRAPH_CODEC.fieldOf("road_graph").forGetter(SettlementPlan::roadGraph),
              ROAD_NETWORK_CODEC.fieldOf("road_network")
                  .forGetter(SettlementPlan::roadNetwork),
              ROAD_PLACEMENT_CODEC.listOf()
                  .fieldOf("roads")
                  .forGetter(SettlementPlan::roads),
              PLOT_CODEC.listOf().fieldOf("plots").forGetter(SettlementPlan::plots),
              BUILDING_PLACEMENT_CODEC.listOf()
                  .fieldOf("buildings")
                  .forGetter(SettlementPlan::buildings),
              CITY_LAYOUT_CODEC.fieldOf("city_layout")
                  .forGetter(SettlementPlan::cityLayout),
              Codec.INT.fieldOf("materialized_layout_version")
                  .forGetter(SettlementPlan::materializedLayoutVersion),
              Codec.STRING.listOf().fieldOf("notes").forGetter(SettlementPlan::notes))
          .apply(
              instance,
              (
                  settlementId,
                  seed,
                  requestedSize,
                  actualSize,
                  roadProfile,
                  gridCellSize,
                  roadGraph,
                  roadNetwork,
                  roads,
                  plots,
                  buildings,
                  cityLayout,
                  materializedVersion,
                  notes) -> new SettlementPlan(
                      settlementId,
                      seed,
                      requestedSize,
                      actualSize,
                      roadProfile,
                      gridCellSize,
                      roadGraph,
                      roadNetwork,
                      roads,
                      plots,
                      buildings,
                      cityLayout,
                      materializedVersion,
                      notes)));

  /**
   * Terrain region bounds on the x/z plane. requireCity compares their union against the city's
   * built bounds.
   */
  private static final Codec<TerrainRegion.Rect> TERRAIN_RECT_CODEC =
      RecordCodecBuilder
          .create(instance -> instance
              .group(
                  Codec.INT.fieldOf("min_x").forGetter(TerrainRegion.Rect::minX),
                  Codec.INT.fieldOf("min_z").forGetter(TerrainRegion.Rect::minZ),
                  Codec.INT.fieldOf("max_x").forGetter(TerrainRegion.Rect::maxX),
                  Codec.INT.fieldOf("max_z").forGetter(TerrainRegion.Rect::maxZ))
              .apply(instance, TerrainRegion.Rect::new));

  /**
   * Target surface heights outside -64..512 are rejected here at decode time. Because intRange
   * checks in both directions, encoding such a value also fails.
   */
  private static final Codec<TerrainRegion> TERRAIN_REGION_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.STRING.fieldOf("id").forGetter(TerrainRegion::id),
              TERRAIN_KIND_CODEC.fieldOf("kind").forGetter(TerrainRegion::kind),
              TERRAIN_RECT_CODEC.fieldOf("bounds").forGetter(TerrainRegion::bounds),
              Codec.intRange(-64, 512)
                  .fieldOf("target_surface_y")
                  .forGetter(TerrainRegion::targetSurfaceY))
          .apply(instance, TerrainRegion::new));

  /**
   * Stores one cell's first-air height, range-checked to -64..512. immutableCellHeights enforces
   * the same range when a payload is built directly from a map.
   */
  private static final Codec<CellHeight> CELL_HEIGHT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              GRID_POS_CODEC.fieldOf("cell").forGetter(CellHeight::cell),
              Codec.intRange(-64, 512)
                  .fieldOf("first_air_y")
                  .forGetter(CellHeight::firstAirY))
          .apply(instance, CellHeight::new));

  /**
   * Encoding writes the entries sorted by cell. Decoding rejects repeated cells, then passes
   * through immutableCellHeights, which checks the range again and rejects an empty map.
   */
  private static final Codec<Map<GridPos, Integer>> CELL_HEIGHT_MAP_CODEC = CELL_HEIGHT_CODEC
      .listOf()
      .comapFlatMap(
          WorldBlueprintV3CityReplayPayload::decodeCellHeights,
          WorldBlueprintV3CityReplayPayload::encodeCellHeights);

  /**
   * Used only to hash a materialization spec in bindingHash, never to store one. A missing trader
   * is written as an absent optional field, so having or lacking a trader changes the encoded
   * bytes. layoutVariant goes through intRange(0, 63), which applies when encoding as well.
   */
  private static final Codec<MaterializationBinding> MATERIALIZATION_BINDING_CODEC =
      RecordCodecBuilder
          .create(instance -> instance
              .group(
                  Codec.STRING.fieldOf("city_id").forGetter(MaterializationBinding::cityId),
                  Codec.STRING.fieldOf("city_uuid").forGetter(MaterializationBinding::cityUuid),
                  Codec.STRING.fieldOf("settlement_uuid")
                      .forGetter(MaterializationBinding::settlementUuid),
                  Codec.LONG.fieldOf("settlement_seed")
                      .forGetter(MaterializationBinding::settlementSeed),
                  Codec.intRange(0, 63)
                      .fieldOf("layout_variant")
                      .forGetter(MaterializationBinding::layoutVariant),
                  Codec.INT.fieldOf("layout_version")
                      .forGetter(MaterializationBinding::layoutVersion),
                  Codec.STRING.fieldOf("asset_catalog_hash")
                      .forGetter(MaterializationBinding::assetCatalogHash),
                  Codec.STRING.fieldOf("settlement_plan_hash")
                      .forGetter(MaterializationBinding::settlementPlanHash),
                  WorldBlueprintV3.Point.CODEC.fieldOf("world_origin")
                      .forGetter(MaterializationBinding::worldOrigin),
                  WorldBlueprintV3.BuildingSpec.CODEC.listOf()
                      .fieldOf("buildings")
                      .forGetter(MaterializationBinding::buildings),
                  WorldBlueprintV3.TraderSpec.CODEC.optionalFieldOf("trader")
                      .forGetter(binding -> Optional.ofNullable(binding.trader())))
              .apply(
                  instance,
                  (
                      cityId,
                      uuid,
                      settlementUuid,
                      seed,
                      variant,
                      version,
                      catalog,
                      plan,
                      origin,
                      buildings,
                      trader) -> new MaterializationBinding(
                          cityId,
                          uuid,
                          settlementUuid,
                          seed,
                          variant,
                          version,
                          catalog,
                          plan,
                          origin,
                          buildings,
                          trader.orElse(null))));

  /**
   * Identical to PERSISTED_CODEC except that payload_hash is left out. This is the input to
   * contentHash, so the hash covers every other field but not itself.
   */
  private static final Codec<PayloadContent> CONTENT_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.intRange(CURRENT_VERSION, CURRENT_VERSION)
                  .fieldOf("version")
                  .forGetter(PayloadContent::version),
              Codec.intRange(8, 8)
                  .fieldOf("generator_version")
                  .forGetter(PayloadContent::generatorVersion),
              Codec.intRange(8, 8)
                  .fieldOf("city_layout_version")
                  .forGetter(PayloadContent::cityLayoutVersion),
              SETTLEMENT_PLAN_CODEC.fieldOf("settlement_plan")
                  .forGetter(PayloadContent::settlementPlan),
              TERRAIN_REGION_CODEC.listOf()
                  .fieldOf("terrain_regions")
                  .forGetter(PayloadContent::terrainRegions),
              CELL_HEIGHT_MAP_CODEC.fieldOf("cell_surface_heights")
                  .forGetter(PayloadContent::cellSurfaceHeights),
              Codec.STRING.fieldOf("materialization_binding_hash")
                  .forGetter(PayloadContent::materializationBindingHash),
              Codec.STRING.fieldOf("city_spec_hash")
                  .forGetter(PayloadContent::citySpecHash),
              Codec.STRING.fieldOf("build_metadata_hash")
                  .forGetter(PayloadContent::buildMetadataHash))
          .apply(instance, PayloadContent::new));

  /**
   * The on-disk form. Field names are the stored keys, and the version fields are pinned by
   * intRange, so a payload with any other version fails before the constructor runs.
   */
  private static final Codec<PersistedPayload> PERSISTED_CODEC = RecordCodecBuilder
      .create(instance -> instance
          .group(
              Codec.intRange(CURRENT_VERSION, CURRENT_VERSION)
                  .fieldOf("version")
                  .forGetter(PersistedPayload::version),
              Codec.intRange(8, 8)
                  .fieldOf("generator_version")
                  .forGetter(PersistedPayload::generatorVersion),
              Codec.intRange(8, 8)
                  .fieldOf("city_layout_version")
                  .forGetter(PersistedPayload::cityLayoutVersion),
              SETTLEMENT_PLAN_CODEC.fieldOf("settlement_plan")
                  .forGetter(PersistedPayload::settlementPlan),
              TERRAIN_REGION_CODEC.listOf()
                  .fieldOf("terrain_regions")
                  .forGetter(PersistedPayload::terrainRegions),
              CELL_HEIGHT_MAP_CODEC.fieldOf("cell_surface_heights")
                  .forGetter(PersistedPayload::cellSurfaceHeights),
              Codec.STRING.fieldOf("materialization_binding_hash")
                  .forGetter(PersistedPayload::materializationBindingHash),
              Codec.STRING.fieldOf("city_spec_hash")
                  .forGetter(PersistedPayload::citySpecHash),
              Codec.STRING.fieldOf("build_metadata_hash")
                  .forGetter(PersistedPayload::buildMetadataHash),
              Codec.STRING.fieldOf("payload_hash")
                  .forGetter(PersistedPayload::payloadHash))
          .apply(instance, PersistedPayload::new));

  /**
   * Decoding builds a PersistedPayload and then calls its payload() method inside validated. Any
   * exception the constructor throws, such as a hash mismatch or a foreign height cell, therefore
   * becomes a DataResult error. Encoding goes back through persisted().
   */
  public static final Codec<WorldBlueprintV3CityReplayPayload> CODEC = PERSISTED_CODEC
      .comapFlatMap(
          payload -> validated(payload::payload),
          WorldBlueprintV3CityReplayPayload::persisted);

  /**
   * The checks run in this order: identity, plan, terrain regions, heights, hash format, and then
   * the content hash. Each hash is normalized before the content hash is recomputed, so
   * payloadHash is compared against content made of the normalized values.
   */
  public WorldBlueprintV3CityReplayPayload {
    // The version pins here repeat the codec ranges. Payloads built in code with other versions
    // are rejected just like decoded ones.
    if (version != CURRENT_VERSION ||
        generatorVersion != 8 ||
        cityLayoutVersion != 8) {
      throw new IllegalArgumentException("unsupported v8 city replay payload identity");
    }

    // A null plan fails with NullPointerException rather than IllegalArgumentException. On decode,
    // validated turns both into the same kind of error.
    settlementPlan = Objects.requireNonNull(settlementPlan, "v8 replay settlement plan");

    // The plan's materialized layout version must equal this payload's layout version, which was
    // just pinned to 8, and the embedded district layout must also be version 8.
    if (settlementPlan.materializedLayoutVersion() != cityLayoutVersion ||
        settlementPlan.cityLayout().layoutVersion() != 8) {
      throw new IllegalArgumentException(
          "v8 replay settlement layout differs from its payload identity");
    }

    // The list is copied so later changes to the caller's list cannot alter a hashed payload. A
    // null list becomes empty and is then rejected by the next check.
    terrainRegions = terrainRegions == null ? List.of() : List.copyOf(terrainRegions);

    if (terrainRegions.isEmpty()) {
      throw new IllegalArgumentException("v8 replay requires exact terrain regions");
    }

    // Collects region ids to catch duplicates, and tracks the lowest and highest target surface
    // heights for the span check below.
    HashSet<String> regionIds = new HashSet<>();
    int minimumRegionY = Integer.MAX_VALUE;
    int maximumRegionY = Integer.MIN_VALUE;

    for (TerrainRegion region : terrainRegions) {
      // List.copyOf above already rejects null elements, so this check documents the precondition
      // with a clearer message.
      Objects.requireNonNull(region, "v8 replay terrain region");

      if (!regionIds.add(region.id())) {
        throw new IllegalArgumentException(
            "v8 replay repeats terrain region " + region.id());
      }

      minimumRegionY = Math.min(minimumRegionY, region.targetSurfaceY());
      maximumRegionY = Math.max(maximumRegionY, region.targetSurfaceY());
    }

    // For example, targets of 60 and 80 give a span of 20 and pass, while 60 and 81 give 21 and
    // fail. The limit applies across all regions, not between neighbours.
    if (maximumRegionY - minimumRegionY > 20) {
      throw new IllegalArgumentException(
          "v8 replay terrain span exceeds twenty blocks");
    }

    // heights is sorted, range-checked and non-empty. The expected set is every cell the plan
    // refers to, collected by expectedHeightCells.
    Map<GridPos, Integer> heights = immutableCellHeights(cellSurfaceHeights);
    Set<GridPos> expectedHeightCells = expectedHeightCells(settlementPlan);

    // Requires exact set equality. If the plan uses cells (0,0), (1,0) and plot cell (2,0), the
    // map must have exactly those three keys. A missing cell or an extra cell such as (5,5) both
    // fail.
    if (!heights.keySet().equals(expectedHeightCells)) {
      throw new IllegalArgumentException(
          "v8 replay cell-height authority is incomplete or contains foreign cells");
    }

    cellSurfaceHeights = heights;
    // requireHash trims and lowercases each hash, so the stored components are in normalized form,
    // not necessarily the form the caller passed in.
    materializationBindingHash = requireHash(
        materializationBindingHash,
        "materialization binding hash");
    citySpecHash = requireHash(citySpecHash, "city-spec hash");
    buildMetadataHash = requireHash(buildMetadataHash, "build-metadata hash");
    payloadHash = requireHash(payloadHash, "payload hash");

    // Recomputes the hash from the validated, normalized components rather than trusting
    // payloadHash. Any change to a field after sealing, including in stored data, leads to the
    // mismatch below.
    PayloadContent content = new PayloadContent(
        version,
        generatorVersion,
        cityLayoutVersion,
        settlementPlan,
        terrainRegions,
        cellSurfaceHeights,
        materializationBindingHash,
        citySpecHash,
        buildMetadataHash);

    if (!payloadHash.equals(contentHash(content))) {
      throw new IllegalArgumentException("v8 replay payload hash mismatch");
    }
  }

  /**
   * The unbound capture: all three binding hashes are left unbound. The payload hash is computed
   * here, and the constructor then recomputes and checks it. Such a payload fails every require
   * check.
   */
  public static WorldBlueprintV3CityReplayPayload capture(
      SettlementPlan settlementPlan,
      List<TerrainRegion> terrainRegions,
      Map<GridPos, Integer> cellSurfaceHeights) {
    // Null terrain and null heights are handled differently. A null terrain list becomes empty and
    // is rejected later by the constructor, while a null height map fails immediately in
    // immutableCellHeights.
    PayloadContent content = new PayloadContent(
        CURRENT_VERSION,
        8,
        8,
        Objects.requireNonNull(settlementPlan, "v8 replay settlement plan"),
        terrainRegions == null ? List.of() : List.copyOf(terrainRegions),
        immutableCellHeights(cellSurfaceHeights),
        UNBOUND_HASH,
        UNBOUND_HASH,
        UNBOUND_HASH);

    return new WorldBlueprintV3CityReplayPayload(
        content.version(),
        content.generatorVersion(),
        content.cityLayoutVersion(),
        content.settlementPlan(),
        content.terrainRegions(),
        content.cellSurfaceHeights(),
        content.materializationBindingHash(),
        content.citySpecHash(),
        content.buildMetadataHash(),
        contentHash(content));
  }

  /**
   * Builds the unbound payload first, so the plan, terrain and heights are fully validated before
   * the materialization spec is hashed. It then reseals with the binding hash set. The city-spec
   * and build-metadata hashes stay unbound, so requireMaterialization can pass but requireCity and
   * requireBuildMetadata cannot.
   */
  public static WorldBlueprintV3CityReplayPayload capture(
      SettlementPlan settlementPlan,
      List<TerrainRegion> terrainRegions,
      Map<GridPos, Integer> cellSurfaceHeights,
      WorldBlueprintV3.CityMaterializationSpec materialization) {
    WorldBlueprintV3CityReplayPayload unbound =
        capture(settlementPlan, terrainRegions, cellSurfaceHeights);
    // A null materialization fails here with a NullPointerException from bindingHash.
    String bindingHash = bindingHash(materialization);
    PayloadContent content = new PayloadContent(
        unbound.version(),
        unbound.generatorVersion(),
        unbound.cityLayoutVersion(),
        unbound.settlementPlan(),
        unbound.terrainRegions(),
        unbound.cellSurfaceHeights(),
        bindingHash,
        UNBOUND_HASH,
        UNBOUND_HASH);

    // The payload hash has to be recomputed whenever a binding hash changes, because contentHash
    // covers all three binding hashes.
    return new WorldBlueprintV3CityReplayPayload(
        content.version(),
        content.generatorVersion(),
        content.cityLayoutVersion(),
        content.settlementPlan(),
        content.terrainRegions(),
        content.cellSurfaceHeights(),
        content.materializationBindingHash(),
        content.citySpecHash(),
        content.buildMetadataHash(),
        contentHash(content));
  }

  /**
   * The fully bound capture, and the only overload whose payloads can pass requireCity and
   * requireBuildMetadata. It layers on the materialization-bound capture and then fills in the
   * city-spec and build-metadata hashes, so all three are checked for validity on the way.
   */
  public static WorldBlueprintV3CityReplayPayload capture(
      SettlementPlan settlementPlan,
      List<TerrainRegion> terrainRegions,
      Map<GridPos, Integer> cellSurfaceHeights,
      WorldBlueprintV3.CityMaterializationSpec materialization,
      WorldBlueprintV3.CitySpec citySpec,
      SettlementStructureBuilder.BuildResult buildResult) {
    WorldBlueprintV3CityReplayPayload base =
        capture(settlementPlan, terrainRegions, cellSurfaceHeights, materialization);
    // citySpecHash and buildMetadataHash reject null inputs, so a null city spec or build result
    // fails here after the earlier capture steps have already run.
    PayloadContent content = new PayloadContent(
        base.version(),
        base.generatorVersion(),
        base.cityLayoutVersion(),
        base.settlementPlan(),
        base.terrainRegions(),
        base.cellSurfaceHeights(),
        base.materializationBindingHash(),
        citySpecHash(citySpec),
        buildMetadataHash(buildResult));

    return new WorldBlueprintV3CityReplayPayload(
        content.version(),
        content.generatorVersion(),
        content.cityLayoutVersion(),
        content.settlementPlan(),
        content.terrainRegions(),
        content.cellSurfaceHeights(),
        content.materializationBindingHash(),
        content.citySpecHash(),
        content.buildMetadataHash(),
        contentHash(content));
  }

  /**
   * Entry point for a FINAL city at load time. It takes the payload carried by the materialization
   * spec and checks that the payload was bound to that same spec, returning it only if the check
   * passes.
   */
  public static WorldBlueprintV3CityReplayPayload requireCurrent(
      WorldBlueprintV3.CityMaterializationSpec materialization) {
    Objects.requireNonNull(materialization, "current v8 materialization");
    WorldBlueprintV3CityReplayPayload payload = materialization.replayPayload();

    // A spec without a payload is reported as a state error and names the city, not treated as an
    // empty city.
    if (payload == null) {
      throw new IllegalStateException(
          "current v8 FINAL city lacks its replay payload: "
              + materialization.cityId());
    }

    payload.requireMaterialization(materialization);
    return payload;
  }

  /**
   * Package-private check run before a city is restored. It requires all three hashes to be bound
   * and to match, the city UUID to derive from the given seed, the terrain bounds to agree with
   * the spec's built and protected bounds, and the district and plot id sets to match the plan.
   */
  void requireCity(
      long expectedSeed,
      WorldBlueprintV3.CitySpec citySpec,
      WorldBlueprintV3.CityMaterializationSpec materialization) {
    Objects.requireNonNull(citySpec, "current v8 replay city");
    requireMaterialization(materialization);

    // An unbound city-spec hash is rejected outright, even if a recomputed hash would happen to
    // equal it.
    if (citySpecHash.equals(UNBOUND_HASH) ||
        !citySpecHash.equals(citySpecHash(citySpec))) {
      throw new IllegalStateException(
          "current v8 city-spec hash mismatch: " + materialization.cityId());
    }

    // Checks only that the build-metadata hash is bound. Comparing it against an actual build
    // result is left to requireBuildMetadata.
    if (buildMetadataHash.equals(UNBOUND_HASH)) {
      throw new IllegalStateException(
          "current v8 build-metadata hash is unbound: "
              + materialization.cityId());
    }

    // The spec and the materialization must describe the same city id before the UUID derived from
    // that id is checked.
    if (!citySpec.id().equals(materialization.cityId())) {
      throw new IllegalStateException("v8 replay city/materialization id mismatch");
    }

    // The city UUID is derived deterministically from the seed and the city id.
    String expectedUuid = UUID.nameUUIDFromBytes(
        ("dtc-city-v3:" + expectedSeed + ":" + citySpec.id())
            .getBytes(StandardCharsets.UTF_8))
        .toString();

    // UUID.nameUUIDFromBytes gives the same name-based UUID for the same bytes, so a different
    // seed or city id gives a different string and fails this comparison.
    if (!expectedUuid.equals(materialization.cityUuid())) {
      throw new IllegalStateException("v8 replay city UUID mismatch");
    }

    // Only non-POI regions form the built area. Their enclosing rectangle must equal the spec's
    // built bounds exactly on all four edges. POI regions may lie outside that area but still face
    // the halo check below.
    TerrainRegion.Rect expectedBuiltBounds =
        TerrainRegion.Rect.enclosing(
            terrainRegions.stream()
                .filter(region -> region.kind() != TerrainRegion.Kind.POI)
                .map(TerrainRegion::bounds)
                .toList());
    WorldBlueprintV3.Bounds specBounds = citySpec.builtBounds();

    if (expectedBuiltBounds.minX() != specBounds.minX() ||
        expectedBuiltBounds.minZ() != specBounds.minZ() ||
        expectedBuiltBounds.maxX() != specBounds.maxX() ||
        expectedBuiltBounds.maxZ() != specBounds.maxZ()) {
      throw new IllegalStateException(
          "v8 replay terrain union differs from built bounds");
    }

    // Two rules in one test. The protected bounds must equal the built bounds expanded by the
    // halo, and every region, POI regions included, must have both its min corner and its max
    // corner inside the protected bounds.
    if (!citySpec.protectedBounds().equals(
            citySpec.builtBounds().expand(CURRENT_LOCATION_HALO_BLOCKS)) ||
        terrainRegions.stream().anyMatch(
            region -> !citySpec.protectedBounds().contains(
                region.bounds().minX(),
                region.bounds().minZ()) ||
                !citySpec.protectedBounds().contains(
                    region.bounds().maxX(),
                    region.bounds().maxZ()))) {
      throw new IllegalStateException("v8 replay protected bounds differ from v8 halo");
    }

    // Compares ids as sets, so order and duplicate entries are ignored here. The plot ids come
    // from the spec's districts on one side and from the plan's building placements on the other.
    Set<String> replayDistrictIds = citySpec.districts().stream()
        .map(WorldBlueprintV3.DistrictSpec::id)
        .collect(Collectors.toSet());
    Set<String> layoutDistrictIds = settlementPlan.cityLayout().districts().stream()
        .map(CityDistrictLayout.District::id)
        .collect(Collectors.toSet());
    Set<String> replayPlotIds = citySpec.districts().stream()
        .flatMap(district -> district.plots().stream())
        .map(WorldBlueprintV3.PlotSpec::id)
        .collect(Collectors.toSet());
    Set<String> buildingPlotIds = settlementPlan.buildings().stream()
        .map(building -> building.plot().id())
        .collect(Collectors.toSet());

    // Besides the id sets, the layout variant must equal the number of districts. For example, a
    // plan with 4 districts needs layoutVariant 4.
    if (!replayDistrictIds.equals(layoutDistrictIds) ||
        !replayPlotIds.equals(buildingPlotIds) ||
        materialization.layoutVariant() != settlementPlan.cityLayout().districts().size()) {
      throw new IllegalStateException(
          "v8 replay district or plot authority differs from FINAL city");
    }
  }

  /**
   * Rebuilds the CityPlan for a stored city. It validates the dimension and runs requireCity
   * first, so a restored plan always comes from a fully bound and matching payload.
   */
  CityPlan restoreCityPlan(
      long expectedSeed,
      String dimension,
      WorldBlueprintV3.CitySpec citySpec,
      WorldBlueprintV3.CityMaterializationSpec materialization) {
    // Blank is treated the same as missing, because the dimension becomes part of the restored
    // plan.
    if (dimension == null || dimension.isBlank()) {
      throw new IllegalArgumentException("v8 replay dimension is required");
    }

    requireCity(expectedSeed, citySpec, materialization);

    // The UUID comes from the materialization, which requireCity has already tied to the seed and
    // city id. X and Z come from the world origin, but Y comes from the city spec's baseY. The
    // stored terrain regions and cell heights are passed in as the plan's terrain authority.
    CityPlan plan = new CityPlan(
        UUID.fromString(materialization.cityUuid()),
        settlementPlan.seed(),
        dimension,
        settlementPlan,
        new BlockPos(
            materialization.worldOrigin().x(),
            citySpec.baseY(),
            materialization.worldOrigin().z()),
        terrainRegions,
        0,
        30,
        20,
        cellSurfaceHeights,
        CityPlan.TerrainMode.BLUEPRINT_V3,
        new CityPlan.Diagnostics(
            1,
            0,
            0L,
            0,
            List.of(
                "city_world_v3=true",
                "density_terrain_authority=true",
                "curved_road_graph=" + citySpec.roadGraph().paths().size(),
                "legacy_grid_road_templates=disabled")));
    // A final consistency check. The core bounds of the constructed CityPlan must equal the spec's
    // built bounds on all four edges, or the restored plan is rejected.
    WorldBlueprintV3.Bounds built = citySpec.builtBounds();
    TerrainRegion.Rect restored = plan.coreBounds();

    if (restored.minX() != built.minX() ||
        restored.minZ() != built.minZ() ||
        restored.maxX() != built.maxX() ||
        restored.maxZ() != built.maxZ()) {
      throw new IllegalStateException(
          "decoded v8 CityPlan differs from FINAL bounds");
    }

    return plan;
  }

  /**
   * Checks that the given spec is the one this payload was bound to. It compares the binding hash,
   * then the settlement id, seed and layout version, then the settlement plan hash, and finally
   * the building list derived from the plan.
   */
  private void requireMaterialization(
      WorldBlueprintV3.CityMaterializationSpec materialization) {
    Objects.requireNonNull(materialization, "current v8 materialization binding");

    // An unbound binding hash fails in the same way as a mismatched one, so a payload captured
    // without a materialization can never pass.
    if (materializationBindingHash.equals(UNBOUND_HASH) ||
        !materializationBindingHash.equals(bindingHash(materialization))) {
      throw new IllegalStateException(
          "current v8 materialization binding hash mismatch: "
              + materialization.cityId());
    }

    WorldBlueprintV3.CityMaterializationSpec expectedMaterialization = materialization;

    // Direct field checks against the plan. Once the binding hash matches, they catch a spec whose
    // hashed fields were taken from a different plan.
    if (!settlementPlan.settlementId().toString()
            .equals(expectedMaterialization.settlementUuid()) ||
        settlementPlan.seed() != expectedMaterialization.settlementSeed() ||
        settlementPlan.materializedLayoutVersion() !=
            expectedMaterialization.layoutVersion()) {
      throw new IllegalStateException(
          "current v8 materialization differs from replay payload: "
              + materialization.cityId());
    }

    // The plan hash is recomputed by the materializer from the stored plan. It must equal the hash
    // the spec recorded when it was built.
    String expectedPlanHash =
        WorldBlueprintV3CityMaterializer.settlementPlanHash(settlementPlan);

    if (!expectedPlanHash.equals(materialization.settlementPlanHash())) {
      throw new IllegalStateException(
          "current v8 materialization differs from replay payload: "
              + materialization.cityId());
    }

    // List equality depends on order. buildingSpecs sorts by plot id, so the spec's building list
    // must be in that same order to match.
    List<WorldBlueprintV3.BuildingSpec> expectedBuildings = buildingSpecs(settlementPlan);

    if (!expectedBuildings.equals(materialization.buildings())) {
      throw new IllegalStateException(
          "current v8 materialization differs from replay payload: "
              + materialization.cityId());
    }
  }

  /**
   * Recomputes the build-metadata hash from a live build result and compares it with the stored
   * one. An unbound stored hash always fails, and a null build result throws from
   * buildMetadataHash.
   */
  void requireBuildMetadata(SettlementStructureBuilder.BuildResult buildResult) {
    String expectedHash = buildMetadataHash(buildResult);

    if (buildMetadataHash.equals(UNBOUND_HASH) ||
        !buildMetadataHash.equals(expectedHash)) {
      throw new IllegalStateException(
          "current v8 build-metadata hash mismatch for settlement "
              + settlementPlan.settlementId());
    }
  }

  /**
   * Derives the building specs a matching materialization must contain. Buildings are sorted by
   * plot id (stream sorting is stable, so equal ids keep plan order). Occupied cells are sorted in
   * GridPos order, and rotation becomes a quarter-turn count. For example, plots "b" then "a"
   * yield specs for "a" then "b".
   */
  private static List<WorldBlueprintV3.BuildingSpec> buildingSpecs(
      SettlementPlan settlementPlan) {
    ArrayList<WorldBlueprintV3.BuildingSpec> buildings =
        new ArrayList<>(settlementPlan.buildings().size());

    for (BuildingPlacement building : settlementPlan.buildings().stream()
        .sorted(Comparator.comparing(placement -> placement.plot().id()))
        .toList()) {
      buildings.add(new WorldBlueprintV3.BuildingSpec(
          building.buildingAssetId(),
          building.plot().id(),
          building.plot().cell().x(),
          building.plot().cell().z(),
          building.rotation().quarterTurnsClockwise(),
          building.mirror(),
          building.placementSeed(),
          building.occupiedCells().stream()
              .sorted()
              .map(cell -> new WorldBlueprintV3.Point(cell.x(), cell.z()))
              .toList()));
    }

    // Returned as an unmodifiable copy so it can be compared with equals against the spec's list.
    return List.copyOf(buildings);
  }

  /**
   * Copies the already validated components into the storage shape that PERSISTED_CODEC encodes,
   * payload hash included.
   */
  private PersistedPayload persisted() {
    return new PersistedPayload(
        version,
        generatorVersion,
        cityLayoutVersion,
        settlementPlan,
        terrainRegions,
        cellSurfaceHeights,
        materializationBindingHash,
        citySpecHash,
        buildMetadataHash,
        payloadHash);
  }

  /**
   * Hashes the canonical bytes of CONTENT_CODEC's encoding. Every codec above that sorts sets and
   * maps exists so that equal content gives equal bytes here.
   */
  private static String contentHash(PayloadContent content) {
    return CityWorldV3Math.sha256(
        CityWorldV3Math.canonicalBytes(CONTENT_CODEC, content));
  }

  /**
   * Projects the spec onto MaterializationBinding and hashes its canonical encoding. Only the
   * fields copied in MaterializationBinding.from affect the binding hash.
   */
  private static String bindingHash(
      WorldBlueprintV3.CityMaterializationSpec materialization) {
    Objects.requireNonNull(materialization, "v8 materialization binding authority");
    return CityWorldV3Math.sha256(
        CityWorldV3Math.canonicalBytes(
            MATERIALIZATION_BINDING_CODEC,
            MaterializationBinding.from(materialization)));
  }

  /**
   * Hashes the city spec with its own codec, so any field that codec encodes takes part in the
   * match done by requireCity.
   */
  static String citySpecHash(WorldBlueprintV3.CitySpec citySpec) {
    return CityWorldV3Math.sha256(
        CityWorldV3Math.canonicalBytes(
            WorldBlueprintV3.CitySpec.CODEC,
            Objects.requireNonNull(citySpec, "v8 FINAL city-spec authority")));
  }

  /**
   * Hashes the build result through a fixed binary layout instead of a codec. It writes a tag, the
   * placement count and placements, the POI count and POIs, and then the settlement. Lists are
   * written in their given order, so reordering placements or POIs changes the hash.
   */
  static String buildMetadataHash(SettlementStructureBuilder.BuildResult buildResult) {
    Objects.requireNonNull(buildResult, "v8 FINAL build-metadata authority");
    ByteArrayOutputStream output = new ByteArrayOutputStream();

    // The stream writes only to memory. An IOException is still declared, so it is wrapped as an
    // IllegalStateException rather than returned.
    try (DataOutputStream stream = new DataOutputStream(output)) {
      // A leading tag string gives this byte layout its own prefix, so its bytes always start
      // differently from a layout with a different tag.
      writeString(stream, "dtc-v8-build-metadata-v1");
      // Writing each count before its elements keeps list boundaries unambiguous. Without counts,
      // one placement moved into the POI list could give the same bytes.
      stream.writeInt(buildResult.placements().size());

      for (StructurePlacement placement : buildResult.placements()) {
        writePlacement(stream, Objects.requireNonNull(placement, "v8 build placement"));
      }

      stream.writeInt(buildResult.pois().size());

      for (PoiRecord poi : buildResult.pois()) {
        writePoi(stream, Objects.requireNonNull(poi, "v8 build POI"));
      }

      writeSettlement(stream, Objects.requireNonNull(buildResult.settlement(), "v8 build settlement"));
      stream.flush();
    } catch (IOException exception) {
      throw new IllegalStateException("in-memory v8 build-metadata encoding failed", exception);
    }

    // The bytes are read after the try block, so the stream has been flushed and closed by then.
    return CityWorldV3Math.sha256(output.toByteArray());
  }

  /**
   * The fixed field order of one structure placement. Enum values are written by name, so renaming
   * a constant changes the hash.
   */
  private static void writePlacement(
      DataOutputStream stream,
      StructurePlacement placement) throws IOException {
    writeString(stream, placement.kind().name());
    writeString(stream, placement.logicalAssetId());
    writeString(stream, placement.templateId().toString());
    BlockPos origin = placement.origin();
    stream.writeInt(origin.getX());
    stream.writeInt(origin.getY());
    stream.writeInt(origin.getZ());
    writeBlockBox(stream, placement.worldBounds());
    writeString(stream, placement.rotation().name());
    writeString(stream, placement.mirror().name());
    stream.writeLong(placement.placementSeed());
  }

  /**
   * POI layout: ids, strings and three boxes, then each anchor, room, candidate, marker and loot
   * list prefixed with its size. Capabilities use writeStrings. Optional values are written after
   * a presence flag, and the tier fields follow.
   */
  private static void writePoi(
      DataOutputStream stream,
      PoiRecord poi) throws IOException {
    writeUuid(stream, poi.poiUuid());
    writeUuid(stream, poi.settlementUuid());
    writeString(stream, poi.buildingId());
    writeString(stream, poi.dimension());
    writeBlockBox(stream, poi.worldBounds());
    writeBlockBox(stream, poi.propertyBounds());
    writeBlockBox(stream, poi.missionBounds());
    stream.writeInt(poi.entrances().size());

    for (WorldAnchor entrance : poi.entrances()) {
      writeAnchor(stream, entrance);
    }

    stream.writeInt(poi.rallyAnchors().size());

    for (WorldRallyAnchor anchor : poi.rallyAnchors()) {
      writeRallyAnchor(stream, anchor);
    }

    stream.writeInt(poi.sleeperAnchors().size());

    for (WorldSleeperAnchor anchor : poi.sleeperAnchors()) {
      writeSleeperAnchor(stream, anchor);
    }

    stream.writeInt(poi.rooms().size());

    for (WorldRoom room : poi.rooms()) {
      writeRoom(stream, room);
    }

    stream.writeInt(poi.fetchCandidates().size());

    for (WorldFetchCandidate candidate : poi.fetchCandidates()) {
      writeFetchCandidate(stream, candidate);
    }

    writeStrings(stream, poi.missionCapabilities());
    stream.writeInt(poi.missionMarkers().size());

    for (WorldMissionMarker marker : poi.missionMarkers()) {
      writeMissionMarker(stream, marker);
    }

    stream.writeInt(poi.lootNodes().size());

    for (WorldLootNode node : poi.lootNodes()) {
      writeLootNode(stream, node);
    }

    writeNullableTraderAnchor(stream, poi.traderAnchor());
    writeNullableAnchor(stream, poi.finalLootAnchor());
    stream.writeInt(poi.quarterTurnsClockwise());
    stream.writeBoolean(poi.mirror());
    stream.writeLong(poi.generationSeed());
    stream.writeInt(poi.minimumTier());
    stream.writeInt(poi.maximumTier());
    // The presence flag keeps "no tier" apart from any tier name, since null has no name to write.
    stream.writeBoolean(poi.missionTier() != null);

    if (poi.missionTier() != null) {
      writeString(stream, poi.missionTier().name());
    }
  }

  /**
   * Settlement layout. POI UUIDs are written in record order. The trader POI and road plan are
   * optional and each carries a presence flag.
   */
  private static void writeSettlement(
      DataOutputStream stream,
      SettlementRecord settlement) throws IOException {
    writeUuid(stream, settlement.settlementUuid());
    writeString(stream, settlement.size().name());
    writeString(stream, settlement.dimension());
    writeBlockBox(stream, settlement.worldBounds());
    stream.writeLong(settlement.generationSeed());
    stream.writeInt(settlement.poiUuids().size());

    for (UUID poiUuid : settlement.poiUuids()) {
      writeUuid(stream, poiUuid);
    }

    writeNullableUuid(stream, settlement.traderPoiUuid());
    writeNullableRoadPlan(stream, settlement.roadPlan());
  }

  /**
   * A null anchor fails fast with a named NullPointerException instead of an NPE from inside the
   * field reads.
   */
  private static void writeAnchor(
      DataOutputStream stream,
      WorldAnchor anchor) throws IOException {
    WorldAnchor value = Objects.requireNonNull(anchor, "v8 build world anchor");
    writeString(stream, value.anchorId());
    writeWorldPoint(stream, value.position());
    writeString(stream, value.facing());
  }

  /**
   * Writes false for null, or true followed by the full anchor, so an absent anchor takes exactly
   * one byte.
   */
  private static void writeNullableAnchor(
      DataOutputStream stream,
      WorldAnchor anchor) throws IOException {
    stream.writeBoolean(anchor != null);

    if (anchor != null) {
      writeAnchor(stream, anchor);
    }
  }

  /**
   * Rally anchor fields. The activation radius is stored as raw double bits through writeDouble.
   */
  private static void writeRallyAnchor(
      DataOutputStream stream,
      WorldRallyAnchor anchor) throws IOException {
    WorldRallyAnchor value = Objects.requireNonNull(anchor, "v8 build rally anchor");
    writeString(stream, value.anchorId());
    writeWorldPoint(stream, value.position());
    writeString(stream, value.blockFacing());
    writeString(stream, value.signFacing());
    writeDouble(stream, value.activationRadius());
    stream.writeBoolean(value.primary());
    writeString(stream, value.entranceId());
  }

  /**
   * Sleeper anchor fields in a fixed order. The offsets, yaws, pitch and weight are written as raw
   * double bits, so values that differ only in the last bit still hash differently.
   */
  private static void writeSleeperAnchor(
      DataOutputStream stream,
      WorldSleeperAnchor anchor) throws IOException {
    WorldSleeperAnchor value = Objects.requireNonNull(anchor, "v8 build sleeper anchor");
    writeString(stream, value.anchorId());
    writeWorldPoint(stream, value.blockPosition());
    writeDouble(stream, value.offsetX());
    writeDouble(stream, value.offsetY());
    writeDouble(stream, value.offsetZ());
    writeDouble(stream, value.bodyYaw());
    writeDouble(stream, value.headYaw());
    writeDouble(stream, value.pitch());
    writeString(stream, value.entityType());
    writeString(stream, value.mobPool());
    writeString(stream, value.roomId());
    writeString(stream, value.groupId());
    stream.writeBoolean(value.mandatory());
    writeDouble(stream, value.weight());
    stream.writeInt(value.minimumTier());
    stream.writeInt(value.maximumTier());
    stream.writeBoolean(value.exteriorAllowed());
    stream.writeBoolean(value.roofAllowed());
    writeString(stream, value.pose());
    // These three values may be null, so each gets a presence flag. An unset value and a zero
    // therefore produce different bytes.
    writeNullableDouble(stream, value.activationRadius());
    writeNullableInt(stream, value.activationDelayTicks());
    writeNullableDouble(stream, value.spawnProbability());
    writeString(stream, value.sleeperType().name());
  }

  /**
   * Room layout. The sleeper groups are written in list order with a leading count.
   */
  private static void writeRoom(
      DataOutputStream stream,
      WorldRoom room) throws IOException {
    WorldRoom value = Objects.requireNonNull(room, "v8 build room");
    writeString(stream, value.roomId());
    writeBlockBox(stream, value.bounds());
    stream.writeBoolean(value.interior());
    stream.writeBoolean(value.exterior());
    stream.writeBoolean(value.roof());
    writeStrings(stream, value.sleeperGroups());
  }

  /**
   * Fetch candidate fields in a fixed order, ending with the tier range and the fallback priority.
   */
  private static void writeFetchCandidate(
      DataOutputStream stream,
      WorldFetchCandidate candidate) throws IOException {
    WorldFetchCandidate value = Objects.requireNonNull(candidate, "v8 build fetch candidate");
    writeString(stream, value.candidateId());
    writeString(stream, value.candidateGroup());
    writeWorldPoint(stream, value.position());
    writeString(stream, value.facing());
    writeDouble(stream, value.weight());
    writeString(stream, value.roomId());
    stream.writeInt(value.minimumTier());
    stream.writeInt(value.maximumTier());
    stream.writeInt(value.fallbackPriority());
  }

  /**
   * Mission marker layout. The settings map is sorted by key before writing, so map iteration
   * order does not affect the hash.
   */
  private static void writeMissionMarker(
      DataOutputStream stream,
      WorldMissionMarker marker) throws IOException {
    WorldMissionMarker value = Objects.requireNonNull(marker, "v8 build mission marker");
    writeString(stream, value.markerId());
    writeString(stream, value.markerType());
    writeWorldPoint(stream, value.position());
    writeString(stream, value.facing());
    // For example, settings {b=1, a=2} are written as count 2, then "a", "2", "b", "1".
    List<Map.Entry<String, String>> settings = value.settings().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .toList();
    stream.writeInt(settings.size());

    for (Map.Entry<String, String> setting : settings) {
      writeString(stream, setting.getKey());
      writeString(stream, setting.getValue());
    }
  }

  /**
   * Loot node layout. Component positions are written in list order, and the enum fields are
   * written by name.
   */
  private static void writeLootNode(
      DataOutputStream stream,
      WorldLootNode node) throws IOException {
    WorldLootNode value = Objects.requireNonNull(node, "v8 build loot node");
    writeUuid(stream, value.poiUuid());
    writeString(stream, value.localNodeId());
    writeString(stream, value.lootClass().name());
    writeString(stream, value.assetId());
    writeWorldPoint(stream, value.anchor());
    stream.writeInt(value.componentPositions().size());

    for (WorldPoint component : value.componentPositions()) {
      writeWorldPoint(stream, component);
    }

    stream.writeInt(value.quarterTurnsClockwise());
    stream.writeBoolean(value.mirror());
    writeInteractionBox(stream, value.interactionBox());
    writeString(stream, value.groupingRule().name());
    stream.writeInt(value.generationVersion());
    writeString(stream, value.mode().name());
  }

  /**
   * Nullable, so it writes a presence flag and returns early on null instead of failing the way
   * the required writers do.
   */
  private static void writeNullableTraderAnchor(
      DataOutputStream stream,
      WorldTraderAnchor anchor) throws IOException {
    stream.writeBoolean(anchor != null);

    if (anchor == null) {
      return;
    }

    writeString(stream, anchor.anchorId());
    writeWorldPoint(stream, anchor.position());
    writeDouble(stream, anchor.bodyYaw());
    writeDouble(stream, anchor.headYaw());
    writeString(stream, anchor.traderRole());
    writeString(stream, anchor.buildingId());
    stream.writeInt(anchor.requiredFreeWidth());
    stream.writeInt(anchor.requiredFreeHeight());
    stream.writeInt(anchor.requiredFreeDepth());
    // The trader's intended area is itself optional and carries its own presence flag inside the
    // anchor's bytes.
    writeNullableTraderArea(stream, anchor.intendedArea());
  }

  private static void writeNullableTraderArea(
      DataOutputStream stream,
      WorldTraderArea area) throws IOException {
    stream.writeBoolean(area != null);

    if (area == null) {
      return;
    }

    writeString(stream, area.areaId());
    writeString(stream, area.dimension());
    writeBlockBox(stream, area.bounds());
    writeString(stream, area.roomId());
  }

  /**
   * Interaction box bounds in sixteenths of a block, written as six ints in min-then-max order.
   */
  private static void writeInteractionBox(
      DataOutputStream stream,
      WorldInteractionBox box) throws IOException {
    WorldInteractionBox value = Objects.requireNonNull(box, "v8 build interaction box");
    stream.writeInt(value.minXSixteenths());
    stream.writeInt(value.minYSixteenths());
    stream.writeInt(value.minZSixteenths());
    stream.writeInt(value.maxXSixteenths());
    stream.writeInt(value.maxYSixteenths());
    stream.writeInt(value.maxZSixteenths());
  }

  /**
   * Road plan layout: version, hash, origin and cell size, then each segment with its height
   * samples, affected chunks and plot ids, each list preceded by its size.
   */
  private static void writeNullableRoadPlan(
      DataOutputStream stream,
      RoadPlanDescriptor descriptor) throws IOException {
    stream.writeBoolean(descriptor != null);

    if (descriptor == null) {
      return;
    }

    stream.writeInt(descriptor.planVersion());
    writeString(stream, descriptor.planHash());
    writeWorldPoint(stream, descriptor.worldOrigin());
    stream.writeInt(descriptor.gridCellSize());
    stream.writeInt(descriptor.segments().size());

    for (RoadPlanDescriptor.Segment segment : descriptor.segments()) {
      writeString(stream, segment.segmentId());
      writeString(stream, segment.roadClass().name());
      stream.writeInt(segment.width());
      writeWorldPoint(stream, segment.worldStart());
      writeWorldPoint(stream, segment.worldEnd());
      stream.writeInt(segment.absoluteHeightProfile().size());

      for (RoadPlanDescriptor.HeightSample sample : segment.absoluteHeightProfile()) {
        stream.writeInt(sample.sampleIndex());
        writeWorldPoint(stream, sample.position());
      }

      stream.writeInt(segment.affectedChunks().size());

      for (RoadPlanDescriptor.AffectedChunk chunk : segment.affectedChunks()) {
        stream.writeInt(chunk.chunkX());
        stream.writeInt(chunk.chunkZ());
      }

      writeStrings(stream, segment.plotIds());
    }
  }

  /**
   * Box bounds as six ints, min corner before max corner. A null box fails with a named exception.
   */
  private static void writeBlockBox(DataOutputStream stream, BlockBox box)
      throws IOException {
    BlockBox value = Objects.requireNonNull(box, "v8 build block bounds");
    stream.writeInt(value.minX());
    stream.writeInt(value.minY());
    stream.writeInt(value.minZ());
    stream.writeInt(value.maxX());
    stream.writeInt(value.maxY());
    stream.writeInt(value.maxZ());
  }

  /**
   * The dimension string comes before the coordinates, so the same x, y, z in two dimensions hash
   * differently.
   */
  private static void writeWorldPoint(DataOutputStream stream, WorldPoint point)
      throws IOException {
    WorldPoint value = Objects.requireNonNull(point, "v8 build world point");
    writeString(stream, value.dimension());
    stream.writeInt(value.x());
    stream.writeInt(value.y());
    stream.writeInt(value.z());
  }

  /**
   * The count is written first, then each element. A null list or a null element fails with a
   * NullPointerException.
   */
  private static void writeStrings(DataOutputStream stream, List<String> values)
      throws IOException {
    Objects.requireNonNull(values, "v8 build string list");
    stream.writeInt(values.size());

    for (String value : values) {
      writeString(stream, value);
    }
  }

  /**
   * Each string is written as a four-byte length followed by its UTF-8 bytes, so adjacent strings
   * can't run together: "ab","c" and "a","bc" give different bytes. Unlike
   * DataOutputStream.writeUTF, this uses standard UTF-8 and has no 65535-byte limit.
   */
  private static void writeString(DataOutputStream stream, String value)
      throws IOException {
    String text = Objects.requireNonNull(value, "v8 build string");
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    stream.writeInt(bytes.length);
    stream.write(bytes);
  }

  /**
   * A UUID is written as two longs, most significant half first, always 16 bytes.
   */
  private static void writeUuid(DataOutputStream stream, UUID value)
      throws IOException {
    UUID uuid = Objects.requireNonNull(value, "v8 build UUID");
    stream.writeLong(uuid.getMostSignificantBits());
    stream.writeLong(uuid.getLeastSignificantBits());
  }

  private static void writeNullableUuid(DataOutputStream stream, UUID value)
      throws IOException {
    stream.writeBoolean(value != null);

    if (value != null) {
      writeUuid(stream, value);
    }
  }

  /**
   * Double.doubleToLongBits maps every NaN to one bit pattern but keeps 0.0 and -0.0 apart, so
   * those two zeros hash differently.
   */
  private static void writeDouble(DataOutputStream stream, double value)
      throws IOException {
    stream.writeLong(Double.doubleToLongBits(value));
  }

  /**
   * Writes a presence flag, then the raw bits only when the value is present.
   */
  private static void writeNullableDouble(DataOutputStream stream, Double value)
      throws IOException {
    stream.writeBoolean(value != null);

    if (value != null) {
      writeDouble(stream, value);
    }
  }

  /**
   * Same presence-flag pattern as writeNullableDouble, for optional ints.
   */
  private static void writeNullableInt(DataOutputStream stream, Integer value)
      throws IOException {
    stream.writeBoolean(value != null);

    if (value != null) {
      stream.writeInt(value);
    }
  }

  /**
   * Trims and lowercases the value, then requires exactly 64 hex digits. An uppercase 64-digit
   * value passes and is stored lowercased. A value with 63 digits, or null (treated as an empty
   * string), is rejected.
   */
  private static String requireHash(String value, String label) {
    String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);

    if (!normalized.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("v8 replay " + label + " is invalid");
    }

    return normalized;
  }

  /**
   * The union of road-graph cells, each district's road and plot cells, and each building's plot
   * cell. The TreeSet removes overlaps, so a cell named by several sources needs only one height.
   */
  private static Set<GridPos> expectedHeightCells(SettlementPlan settlementPlan) {
    TreeSet<GridPos> cells = new TreeSet<>(settlementPlan.roadGraph().cells());

    for (CityDistrictLayout.District district : settlementPlan.cityLayout().districts()) {
      cells.addAll(district.roadCells());
      cells.addAll(district.plotCells());
    }

    settlementPlan.buildings().forEach(building -> cells.add(building.plot().cell()));
    return Collections.unmodifiableSet(cells);
  }

  /**
   * Returns the heights sorted by cell in an unmodifiable LinkedHashMap so iteration order is
   * fixed. Null keys and values fail, heights must lie within -64..512 inclusive (512 passes, 513
   * fails), and an empty map is rejected.
   */
  private static Map<GridPos, Integer> immutableCellHeights(Map<GridPos, Integer> values) {
    Objects.requireNonNull(values, "v8 replay cell heights");
    LinkedHashMap<GridPos, Integer> result = new LinkedHashMap<>();

    values.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .forEach(entry -> {
          GridPos cell = Objects.requireNonNull(entry.getKey(), "v8 replay height cell");
          Integer firstAirY = Objects.requireNonNull(entry.getValue(), "v8 replay first-air height");

          if (firstAirY < -64 || firstAirY > 512) {
            throw new IllegalArgumentException("v8 replay cell height is out of range");
          }

          result.put(cell, firstAirY);
        });

    if (result.isEmpty()) {
      throw new IllegalArgumentException("v8 replay requires cell heights");
    }

    return Collections.unmodifiableMap(result);
  }

  /**
   * Rejects null and repeated cells. validated turns those exceptions into DataResult errors for
   * the codec.
   */
  private static DataResult<Set<GridPos>> decodeGridSet(List<GridPos> values) {
    return validated(() -> {
      TreeSet<GridPos> unique = new TreeSet<>();

      for (GridPos value : values) {
        if (!unique.add(Objects.requireNonNull(value, "v8 replay grid cell"))) {
          throw new IllegalArgumentException("v8 replay repeats a grid cell");
        }
      }

      return Collections.unmodifiableSet(unique);
    });
  }

  /**
   * Sorting gives the set a fixed encoded order regardless of its implementation.
   */
  private static List<GridPos> encodeGridSet(Set<GridPos> values) {
    return values.stream().sorted().toList();
  }

  /**
   * Rebuilds the graph in list order. A repeated direction within a cell or a repeated cell fails
   * instead of being merged.
   */
  private static DataResult<RoadGraph> decodeRoadGraph(List<CellConnections> values) {
    return validated(() -> {
      LinkedHashMap<GridPos, Set<CardinalDirection>> graph = new LinkedHashMap<>();

      for (CellConnections value : values) {
        EnumSet<CardinalDirection> directions = EnumSet.noneOf(CardinalDirection.class);

        for (CardinalDirection direction : value.directions()) {
          if (!directions.add(direction)) {
            throw new IllegalArgumentException("v8 replay repeats a road-graph direction");
          }
        }

        if (graph.put(value.cell(), Collections.unmodifiableSet(directions)) != null) {
          throw new IllegalArgumentException("v8 replay repeats a road-graph cell");
        }
      }

      return new RoadGraph(graph);
    });
  }

  /**
   * Cells are sorted by GridPos order and each cell's directions by enum ordinal, so equal graphs
   * always encode to the same list.
   */
  private static List<CellConnections> encodeRoadGraph(RoadGraph graph) {
    return graph.connections().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .map(entry -> new CellConnections(
            entry.getKey(),
            entry.getValue().stream()
                .sorted(Comparator.comparingInt(Enum::ordinal))
                .toList()))
        .toList();
  }

  /**
   * The later of two entries for one cell would replace the earlier in the map. put returning
   * non-null detects this and fails instead.
   */
  private static DataResult<Map<GridPos, RoadNetworkPlan.RoadClass>> decodeRoadClassMap(
      List<RoadClassCell> values) {
    return validated(() -> {
      LinkedHashMap<GridPos, RoadNetworkPlan.RoadClass> result = new LinkedHashMap<>();

      for (RoadClassCell value : values) {
        if (result.put(value.cell(), value.roadClass()) != null) {
          throw new IllegalArgumentException("v8 replay repeats a road-class cell");
        }
      }

      return Collections.unmodifiableMap(result);
    });
  }

  /**
   * Sorted by cell so the encoded list is the same whatever the map's iteration order.
   */
  private static List<RoadClassCell> encodeRoadClassMap(
      Map<GridPos, RoadNetworkPlan.RoadClass> values) {
    return values.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .map(entry -> new RoadClassCell(entry.getKey(), entry.getValue()))
        .toList();
  }

  /**
   * Same duplicate detection as decodeRoadClassMap, applied to endpoint roles.
   */
  private static DataResult<Map<GridPos, RoadNetworkPlan.EndpointRole>> decodeEndpointMap(
      List<EndpointCell> values) {
    return validated(() -> {
      LinkedHashMap<GridPos, RoadNetworkPlan.EndpointRole> result = new LinkedHashMap<>();

      for (EndpointCell value : values) {
        if (result.put(value.cell(), value.role()) != null) {
          throw new IllegalArgumentException("v8 replay repeats an endpoint cell");
        }
      }

      return Collections.unmodifiableMap(result);
    });
  }

  /**
   * Sorted by cell for a stable encoding.
   */
  private static List<EndpointCell> encodeEndpointMap(
      Map<GridPos, RoadNetworkPlan.EndpointRole> values) {
    return values.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .map(entry -> new EndpointCell(entry.getKey(), entry.getValue()))
        .toList();
  }

  /**
   * Duplicate cells are caught here, because immutableCellHeights would otherwise receive a map in
   * which the first value had already been replaced.
   */
  private static DataResult<Map<GridPos, Integer>> decodeCellHeights(List<CellHeight> values) {
    return validated(() -> {
      LinkedHashMap<GridPos, Integer> result = new LinkedHashMap<>();

      for (CellHeight value : values) {
        if (result.put(value.cell(), value.firstAirY()) != null) {
          throw new IllegalArgumentException("v8 replay repeats a cell height");
        }
      }

      return immutableCellHeights(result);
    });
  }

  /**
   * Sorted by cell, matching the order immutableCellHeights keeps.
   */
  private static List<CellHeight> encodeCellHeights(Map<GridPos, Integer> values) {
    return values.entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .map(entry -> new CellHeight(entry.getKey(), entry.getValue()))
        .toList();
  }

  /**
   * Decoding trims and uppercases before Enum.valueOf, so " north" reads as NORTH. Locale.ROOT
   * keeps the case mapping independent of the host locale. An unknown name becomes an error that
   * names the enum type.
   */
  private static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
    return Codec.STRING.comapFlatMap(
        value -> {
          try {
            return DataResult.success(Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)));
          } catch (RuntimeException exception) {
            return DataResult.error(
                () -> "unknown v8 replay " + type.getSimpleName() + " " + value);
          }
        },
        value -> value.name().toLowerCase(Locale.ROOT));
  }

  /**
   * Decoding rejects a repeated element and returns an unmodifiable EnumSet. Encoding sorts by
   * ordinal so equal sets encode identically.
   */
  private static <E extends Enum<E>> Codec<Set<E>> enumSetCodec(
      Codec<E> elementCodec,
      Class<E> type) {
    return elementCodec.listOf().comapFlatMap(
        values -> validated(() -> {
          EnumSet<E> result = EnumSet.noneOf(type);

          for (E value : values) {
            if (!result.add(value)) {
              throw new IllegalArgumentException("v8 replay repeats " + type.getSimpleName());
            }
          }

          return Collections.unmodifiableSet(result);
        }),
        values -> values.stream()
            .sorted(Comparator.comparingInt(Enum::ordinal))
            .toList());
  }

  /**
   * Converts a RuntimeException from the supplier into a DataResult error. If the exception has no
   * message, a generic text is used.
   */
  private static <T> DataResult<T> validated(Supplier<T> supplier) {
    try {
      return DataResult.success(supplier.get());
    } catch (RuntimeException exception) {
      return DataResult.error(
          () -> Objects.requireNonNullElse(exception.getMessage(), "invalid v8 replay payload"));
    }
  }

  /**
   * Directions stay a list here so that decodeRoadGraph can see repeats. A null list becomes
   * empty, so a cell with no connections is allowed.
   */
  private record CellConnections(GridPos cell, List<CardinalDirection> directions) {
    private CellConnections {
      cell = Objects.requireNonNull(cell, "v8 replay road-graph cell");
      directions = directions == null ? List.of() : List.copyOf(directions);
    }
  }

  /**
   * Both parts are required, so a stored entry without a road class fails while its record is
   * built.
   */
  private record RoadClassCell(GridPos cell, RoadNetworkPlan.RoadClass roadClass) {
    private RoadClassCell {
      cell = Objects.requireNonNull(cell, "v8 replay road-class cell");
      roadClass = Objects.requireNonNull(roadClass, "v8 replay road class");
    }
  }

  /**
   * Both parts are required, as in RoadClassCell.
   */
  private record EndpointCell(GridPos cell, RoadNetworkPlan.EndpointRole role) {
    private EndpointCell {
      cell = Objects.requireNonNull(cell, "v8 replay endpoint cell");
      role = Objects.requireNonNull(role, "v8 replay endpoint role");
    }
  }

  /**
   * Only the cell is null-checked. The height range is enforced by the codec and by
   * immutableCellHeights.
   */
  private record CellHeight(GridPos cell, int firstAirY) {
    private CellHeight {
      cell = Objects.requireNonNull(cell, "v8 replay height cell");
    }
  }

  /**
   * Everything that goes into the payload hash: the persisted fields minus payloadHash itself.
   */
  private record PayloadContent(
      int version,
      int generatorVersion,
      int cityLayoutVersion,
      SettlementPlan settlementPlan,
      List<TerrainRegion> terrainRegions,
      Map<GridPos, Integer> cellSurfaceHeights,
      String materializationBindingHash,
      String citySpecHash,
      String buildMetadataHash) {}

  /**
   * The subset of a materialization spec that the binding hash covers, with the trader nullable.
   */
  private record MaterializationBinding(
      String cityId,
      String cityUuid,
      String settlementUuid,
      long settlementSeed,
      int layoutVariant,
      int layoutVersion,
      String assetCatalogHash,
      String settlementPlanHash,
      WorldBlueprintV3.Point worldOrigin,
      List<WorldBlueprintV3.BuildingSpec> buildings,
      WorldBlueprintV3.TraderSpec trader) {

    /**
     * Copies the spec's fields one for one. A field added to the spec does not affect the binding
     * hash until it is also copied here.
     */
    private static MaterializationBinding from(
        WorldBlueprintV3.CityMaterializationSpec materialization) {
      return new MaterializationBinding(
          materialization.cityId(),
          materialization.cityUuid(),
          materialization.settlementUuid(),
          materialization.settlementSeed(),
          materialization.layoutVariant(),
          materialization.layoutVersion(),
          materialization.assetCatalogHash(),
          materialization.settlementPlanHash(),
          materialization.worldOrigin(),
          materialization.buildings(),
          materialization.trader());
    }
  }

  /**
   * Mirror of the record used for storage, so decoding can collect the fields before any
   * validation runs.
   */
  private record PersistedPayload(
      int version,
      int generatorVersion,
      int cityLayoutVersion,
      SettlementPlan settlementPlan,
      List<TerrainRegion> terrainRegions,
      Map<GridPos, Integer> cellSurfaceHeights,
      String materializationBindingHash,
      String citySpecHash,
      String buildMetadataHash,
      String payloadHash) {

    /**
     * Passes the decoded fields through the public canonical constructor, which is what makes
     * CODEC reject stored data that breaks any of its rules.
     */
    private WorldBlueprintV3CityReplayPayload payload() {
      return new WorldBlueprintV3CityReplayPayload(
          version,
          generatorVersion,
          cityLayoutVersion,
          settlementPlan,
          terrainRegions,
          cellSurfaceHeights,
          materializationBindingHash,
          citySpecHash,
          buildMetadataHash,
          payloadHash);
    }
  }
}

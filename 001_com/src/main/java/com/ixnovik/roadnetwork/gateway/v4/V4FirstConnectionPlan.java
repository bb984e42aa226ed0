/*
 * Holds one validated, immutable road connection made of a centerline, the block columns paved
 * along it, the targets it reaches and the target ids left open. The package-private constructor
 * does all the work. It checks each input, puts columns and targets into a fixed sorted order,
 * groups columns by 16-block chunk, and then feeds every field in a fixed sequence into a
 * CanonicalSha256 digest. Because columns, targets and open ids are sorted before hashing, the
 * order in which callers supply them does not change canonicalRootSha256. The order of centerline
 * stations does change it. The accessors only return what the constructor stored, and the lists
 * and the chunk map are unmodifiable.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.planning.corridor.CoarseCorridorVariant;
import com.ixnovik.roadnetwork.profile.StructureRole;
import com.ixnovik.roadnetwork.profile.VehicleAccess;
import com.ixnovik.roadnetwork.profile.VehicleConstraints;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class V4FirstConnectionPlan {
  private final String cityId;
  private final V4EarlyRoadPlanRequest.CapitalRole role;
  private final GatewayDirection direction;
  private final V4EarlyRoadPlanRequest.Bounds gatewayBounds;
  private final V4EarlyRoadPlanRequest.Bounds gatewayTerminalBounds;
  private final String sourceRequestRootSha256;
  private final CoarseCorridorVariant corridorVariant;
  private final String corridorRootSha256;
  private final List<CenterlineStation> centerline;
  private final List<RoadColumn> columns;
  /**
   * Columns grouped by the chunk that contains them, keyed in ascending ChunkKey order. Each list
   * keeps the X-then-Z order of the columns list.
   */
  private final Map<ChunkKey, List<RoadColumn>> columnsByChunk;
  private final List<TargetConnection> connectedTargets;
  private final List<String> openTargets;
  /**
   * Computed once at the end of the constructor from every other field, so two plans with equal
   * content get equal roots.
   */
  private final String canonicalRootSha256;

  /**
   * Band a column is paved as. V4RoadSurfacePalette picks materials per band and treats the LEFT
   * and RIGHT variants of a band alike.
   */
  public enum SurfaceKind {
    LEFT_FOOTPATH,
    LEFT_ASPHALT,
    CENTER_MARKING,
    RIGHT_ASPHALT,
    RIGHT_FOOTPATH
  }

  /**
   * The constructor also requires ordinal to equal the station's position in the centerline, so
   * only the negative case is rejected here.
   */
  public record CenterlineStation(int ordinal, int blockX, int blockZ, int roadY) {
    public CenterlineStation {
      if (ordinal < 0) throw new IllegalArgumentException("NEGATIVE_STATION_ORDINAL");
    }
  }

  public record RoadColumn(
      int blockX,
      int blockZ,
      int naturalGroundY,
      int roadY,
      SurfaceKind surfaceKind,
      boolean citiesGatewayColumn) {
    public RoadColumn {
      Objects.requireNonNull(surfaceKind, "surfaceKind");
      // The road may sit at most 4 blocks above or below natural ground. For example, ground 60
      // with road 65 differs by 5 and throws. The long cast keeps the subtraction from overflowing
      // at extreme int values.
      if (Math.abs((long) roadY - naturalGroundY) > 4) {
        throw new IllegalArgumentException("V4_LOCAL_CUT_FILL_LIMIT");
      }
    }

    public ChunkKey chunk() {
      // floorDiv rounds toward negative infinity, so blockX -1 maps to chunk -1 rather than 0, and
      // blockX 31 maps to chunk 1.
      return new ChunkKey(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
    }
  }

  public record TargetConnection(
      String targetId,
      String structureId,
      String templateRootSha256,
      Optional<RoadClass> explicitRoadClass,
      StructureRole role,
      VehicleConstraints vehicle,
      RoadClass accessRoadClass,
      int startChunkX,
      int startChunkZ,
      int entryX,
      int entryY,
      int entryZ,
      int frontageCenterX,
      int frontageCenterZ,
      int attachmentX,
      int attachmentZ,
      String accessRootSha256) {
    public TargetConnection {
      // Besides the presence checks, an explicit road class must equal accessRoadClass,
      // pedestrian-only vehicles must use TRAIL, and LARGE_COMPLEX structures may not use TRAIL.
      // Both root strings must pass CanonicalSha256.isSha256.
      if (targetId == null
          || targetId.isBlank()
          || structureId == null
          || structureId.isBlank()
          || !CanonicalSha256.isSha256(templateRootSha256)
          || explicitRoadClass == null
          || role == null
          || vehicle == null
          || accessRoadClass == null
          || accessRoadClass == RoadClass.NONE
          || !CanonicalSha256.isSha256(accessRootSha256)
          || (explicitRoadClass.isPresent() && explicitRoadClass.get() != accessRoadClass)
          || (vehicle.access() == VehicleAccess.PEDESTRIAN_ONLY
              && accessRoadClass != RoadClass.TRAIL)
          || (role == StructureRole.LARGE_COMPLEX && accessRoadClass == RoadClass.TRAIL)) {
        throw new IllegalArgumentException("INVALID_V4_TARGET_CONNECTION");
      }
    }
  }

  /**
   * Argument order matters only for the digest, which reads fields in the fixed sequence below.
   * The input collections are copied or streamed, never stored.
   */
  V4FirstConnectionPlan(
      String cityId,
      V4EarlyRoadPlanRequest.CapitalRole role,
      GatewayDirection direction,
      V4EarlyRoadPlanRequest.Bounds gatewayBounds,
      V4EarlyRoadPlanRequest.Bounds gatewayTerminalBounds,
      String sourceRequestRootSha256,
      CoarseCorridorVariant corridorVariant,
      String corridorRootSha256,
      Collection<CenterlineStation> centerline,
      Collection<RoadColumn> columns,
      Collection<TargetConnection> connectedTargets,
      Collection<String> openTargets) {
    this.cityId = Objects.requireNonNull(cityId, "cityId");
    this.role = Objects.requireNonNull(role, "role");
    this.direction = Objects.requireNonNull(direction, "direction");
    this.gatewayBounds = Objects.requireNonNull(gatewayBounds, "gatewayBounds");
    this.gatewayTerminalBounds =
        Objects.requireNonNull(gatewayTerminalBounds, "gatewayTerminalBounds");
    if (!CanonicalSha256.isSha256(sourceRequestRootSha256)
        || !CanonicalSha256.isSha256(corridorRootSha256)) {
      throw new IllegalArgumentException("INVALID_V4_CONNECTION_ROOT");
    }
    this.sourceRequestRootSha256 = sourceRequestRootSha256;
    this.corridorVariant = Objects.requireNonNull(corridorVariant, "corridorVariant");
    this.corridorRootSha256 = corridorRootSha256;
    var stations = new ArrayList<>(centerline);
    if (stations.size() < 2) {
      throw new IllegalArgumentException("V4_CONNECTION_CENTERLINE_TOO_SHORT");
    }
    // Stations must arrive already numbered 0, 1, 2 and so on in iteration order. A list with
    // ordinals 0, 2 fails at index 1.
    for (int index = 0; index < stations.size(); index++) {
      if (stations.get(index).ordinal() != index) {
        throw new IllegalArgumentException("V4_CONNECTION_STATION_SEQUENCE");
      }
    }
    this.centerline = List.copyOf(stations);

    var orderedColumns = new ArrayList<>(columns);
    // Sorting by X then Z gives a canonical column order for the digest and puts equal coordinates
    // next to each other, so one adjacent-pair pass is enough to catch duplicates.
    orderedColumns.sort(
        Comparator.comparingInt(RoadColumn::blockX).thenComparingInt(RoadColumn::blockZ));
    if (orderedColumns.isEmpty()) {
      throw new IllegalArgumentException("V4_CONNECTION_HAS_NO_COLUMNS");
    }
    for (int index = 1; index < orderedColumns.size(); index++) {
      var previous = orderedColumns.get(index - 1);
      var current = orderedColumns.get(index);
      if (previous.blockX() == current.blockX() && previous.blockZ() == current.blockZ()) {
        throw new IllegalArgumentException("DUPLICATE_V4_CONNECTION_COLUMN");
      }
    }
    this.columns = List.copyOf(orderedColumns);
    // Columns are already sorted, so each chunk's list is built in X-then-Z order.
    var grouped = new TreeMap<ChunkKey, List<RoadColumn>>();
    for (var column : this.columns) {
      grouped.computeIfAbsent(column.chunk(), ignored -> new ArrayList<>()).add(column);
    }
    // Each chunk list is copied into an unmodifiable list before the map itself is wrapped, so
    // neither the map nor its lists can be changed through columnsIn.
    var immutable = new TreeMap<ChunkKey, List<RoadColumn>>();
    grouped.forEach((chunk, values) -> immutable.put(chunk, List.copyOf(values)));
    this.columnsByChunk = Collections.unmodifiableMap(immutable);
    // Sorted by targetId so the digest and the accessor order do not depend on input order.
    this.connectedTargets =
        connectedTargets.stream().sorted(Comparator.comparing(TargetConnection::targetId)).toList();
    this.openTargets = openTargets.stream().sorted().toList();

    // The domain string is hashed first, then the scalar fields in this exact order. Reordering,
    // adding or dropping a put changes every root produced.
    var hash =
        new CanonicalSha256("dtc-road-network:v4-first-live-connection:v6")
            .put(cityId)
            .put(role.name())
            .put(direction.name())
            .put(gatewayBounds.minX())
            .put(gatewayBounds.minZ())
            .put(gatewayBounds.maxX())
            .put(gatewayBounds.maxZ())
            .put(gatewayTerminalBounds.minX())
            .put(gatewayTerminalBounds.minZ())
            .put(gatewayTerminalBounds.maxX())
            .put(gatewayTerminalBounds.maxZ())
            .put(sourceRequestRootSha256)
            .put(corridorVariant.name())
            .put(corridorRootSha256)
            .put(this.centerline.size());
    // Each list is hashed with its size first, then its elements, which keeps the boundaries
    // between consecutive lists fixed in the digest.
    this.centerline.forEach(
        station ->
            hash.put(station.ordinal())
                .put(station.blockX())
                .put(station.blockZ())
                .put(station.roadY()));
    hash.put(this.columns.size());
    this.columns.forEach(
        column ->
            hash.put(column.blockX())
                .put(column.blockZ())
                .put(column.naturalGroundY())
                .put(column.roadY())
                .put(column.surfaceKind().name())
                .put(column.citiesGatewayColumn()));
    hash.put(this.connectedTargets.size());
    // An absent explicit road class is hashed as the string AUTO, and present classes are hashed
    // by enum name.
    this.connectedTargets.forEach(
        target ->
            hash.put(target.targetId())
                .put(target.structureId())
                .put(target.templateRootSha256())
                .put(target.explicitRoadClass().map(Enum::name).orElse("AUTO"))
                .put(target.role().name())
                .put(target.vehicle().access().name())
                .put(target.vehicle().clearanceWidth())
                .put(target.vehicle().clearanceHeight())
                .put(target.accessRoadClass().name())
                .put(target.startChunkX())
                .put(target.startChunkZ())
                .put(target.entryX())
                .put(target.entryY())
                .put(target.entryZ())
                .put(target.frontageCenterX())
                .put(target.frontageCenterZ())
                .put(target.attachmentX())
                .put(target.attachmentZ())
                .put(target.accessRootSha256()));
    hash.put(this.openTargets.size());
    this.openTargets.forEach(hash::put);
    this.canonicalRootSha256 = hash.finish();
  }

  public String cityId() {
    return cityId;
  }

  public V4EarlyRoadPlanRequest.CapitalRole role() {
    return role;
  }

  public GatewayDirection direction() {
    return direction;
  }

  public V4EarlyRoadPlanRequest.Bounds gatewayBounds() {
    return gatewayBounds;
  }

  public V4EarlyRoadPlanRequest.Bounds gatewayTerminalBounds() {
    return gatewayTerminalBounds;
  }

  public String sourceRequestRootSha256() {
    return sourceRequestRootSha256;
  }

  public CoarseCorridorVariant corridorVariant() {
    return corridorVariant;
  }

  public String corridorRootSha256() {
    return corridorRootSha256;
  }

  public List<CenterlineStation> centerline() {
    return centerline;
  }

  public List<RoadColumn> columns() {
    return columns;
  }

  public List<TargetConnection> connectedTargets() {
    return connectedTargets;
  }

  public List<String> openTargets() {
    return openTargets;
  }

  /**
   * Chunks that contain at least one column, in ascending ChunkKey order, as a view that cannot be
   * modified.
   */
  public Collection<ChunkKey> chunks() {
    return columnsByChunk.keySet();
  }

  public Optional<List<RoadColumn>> columnsIn(ChunkKey chunk) {
    // Returns an empty Optional for a chunk with no columns. A null chunk throws
    // NullPointerException.
    return Optional.ofNullable(columnsByChunk.get(Objects.requireNonNull(chunk, "chunk")));
  }

  public String canonicalRootSha256() {
    return canonicalRootSha256;
  }
}

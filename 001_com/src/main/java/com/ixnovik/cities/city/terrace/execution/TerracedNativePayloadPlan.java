/*
 * Builds and checks an immutable plan that ties each world tile of a terraced city to the exact
 * native source tile payload it must reproduce. captureExactPayloads validates one payload per
 * building candidate under shared byte and cell budgets. compile then checks those payloads
 * against the catalog receipt and the tile plan, counts per-cell operations for each source tile,
 * and binds every placed world tile to its source tile. The finished plan answers per-chunk part
 * calls and per-block cell lookups, and its root hash covers the tile plan root, the hard-air
 * mode, each payload's hashes in building-id order and the summed operation counts. Every failed
 * check throws IllegalArgumentException through require.
 */
package com.ixnovik.cities.city.terrace.execution;

import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator.NativeCellOperation;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator.NativeFloorPayload;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator.NativeHardAirMode;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator.NativePaletteEntry;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator.NativePayloadClosure;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator.NativeTilePayload;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan.Chunk;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Exact mapping from a materialized terraced city to every native source cell.
 *
 * <p>The object makes no runtime-installation claim. A caller presents one already-captured
 * source-bound payload for every catalog variant.
 */
public final class TerracedNativePayloadPlan {
  /**
   * The schema string is hashed first into the root, so changing it changes every plan root.
   */
  public static final String SCHEMA = "dtc-cities:terraced-native-payload-plan:v1";
  /**
   * Aggregate cap of 128 MiB (134,217,728 bytes) on validated payload bytes summed across all
   * buildings, enforced both at capture and at compile.
   */
  private static final long MAX_PAYLOAD_BYTES = 128L * 1024L * 1024L;
  /**
   * Cap of 2^28 native cells, applied to the summed inspected source cells and to the summed
   * operation counts of placed tiles.
   */
  private static final long MAX_NATIVE_CELLS = 268_435_456L;

  private final TerracedNativeTilePlan nativeTiles;
  private final NativeHardAirMode hardAirMode;
  /**
   * Keyed by building id; the constructor's sorted copy gives canonicalRootSha256 a fixed
   * iteration order.
   */
  private final Map<String, NativePayloadClosure> payloadsByBuilding;
  /**
   * One bound tile per world chunk; compile rejects a second tile for the same chunk.
   */
  private final Map<Chunk, BoundTile> tiles;
  private final OperationCounts operationCounts;
  private final String rootSha256;

  private TerracedNativePayloadPlan(
      TerracedNativeTilePlan nativeTiles,
      NativeHardAirMode hardAirMode,
      Map<String, NativePayloadClosure> payloads,
      Map<Chunk, BoundTile> boundTiles,
      OperationCounts operationCounts
  ) {
    this.nativeTiles = nativeTiles;
    this.hardAirMode = hardAirMode;
    // The TreeMap copy orders payloads by building id, so the root hash does not depend on the
    // order the payloads were supplied in.
    this.payloadsByBuilding = Collections.unmodifiableMap(new TreeMap<>(payloads));
    this.tiles = Map.copyOf(boundTiles);
    this.operationCounts = operationCounts;
    // Computed last because canonicalRootSha256 reads the fields assigned above; it would fail on
    // unset fields if moved earlier.
    this.rootSha256 = canonicalRootSha256();
  }

  /**
   * Opens a fresh validation session for each candidate and closes it through try-with-resources,
   * keeping running byte and cell totals; returns an unmodifiable list in candidate order.
   */
  public static List<NativePayloadClosure> captureExactPayloads(
      List<CityBuildingCandidate> candidates,
      NativeAssetCatalog catalog,
      Function<ResourceLocation, Optional<Resource>> payloadLookup
  ) {
    Objects.requireNonNull(candidates, "exact building candidates");
    Objects.requireNonNull(catalog, "source-bound native catalog");
    Objects.requireNonNull(payloadLookup, "source-bound payload lookup");
    // Accepts between 1 and 4096 candidates.
    require(!candidates.isEmpty() && candidates.size() <= 4096,
        "Native payload variant budget exceeded or empty");
    ArrayList<NativePayloadClosure> closures = new ArrayList<>();
    Set<String> buildingIds = new HashSet<>();
    long totalBytes = 0L;
    long totalSourceCells = 0L;
    for (CityBuildingCandidate candidate : candidates) {
      Objects.requireNonNull(candidate, "exact building candidate");
      // The size check runs before add, which caps distinct ids at 4096; add returns false for a
      // repeated building id, so duplicates fail here.
      require(buildingIds.size() < 4096 && buildingIds.add(candidate.buildingId()),
          "Native payload candidate is duplicate or exceeds the variant budget");
      try (AuthoredBuildingAccessValidator.ValidationSession session =
          AuthoredBuildingAccessValidator.openValidationSession(catalog, payloadLookup)) {
        NativePayloadClosure closure = session.requireExactPayload(candidate);
        // addExact throws ArithmeticException instead of wrapping, and the budget is rechecked
        // after each candidate, so failure comes at the first candidate that pushes a total past
        // its cap.
        totalBytes = Math.addExact(totalBytes, closure.validatedPayloadBytes());
        totalSourceCells = Math.addExact(totalSourceCells, closure.cellsInspected());
        require(totalBytes <= MAX_PAYLOAD_BYTES && totalSourceCells <= MAX_NATIVE_CELLS,
            "Native payload aggregate byte/cell budget exceeded");
        closures.add(closure);
      }
    }
    // Confirms that each candidate produced exactly one closure.
    require(closures.size() == candidates.size(), "Native payload candidate collection changed");
    return List.copyOf(closures);
  }

  /**
   * Cross-checks the tile plan and payloads against the catalog receipt, indexes and counts every
   * source tile per building, then binds each placed world tile to its source tile and sums their
   * operation counts.
   */
  public static TerracedNativePayloadPlan compile(
      TerracedCatalogDemandReceipt receipt,
      TerracedNativeTilePlan nativeTiles,
      List<NativePayloadClosure> payloads,
      NativeHardAirMode hardAirMode
  ) {
    Objects.requireNonNull(receipt, "catalog");
    Objects.requireNonNull(nativeTiles, "native tile plan");
    Objects.requireNonNull(payloads, "exact native payloads");
    Objects.requireNonNull(hardAirMode, "native hard-air mode");
    // Three bindings: the tile plan's catalog-demand root equals the receipt root, its world-pin
    // root equals the receipt's world-pin identity root, and its stored root equals its recomputed
    // root.
    require(nativeTiles.catalogDemandRootSha256().equals(receipt.rootSha256())
            && nativeTiles.worldPinRootSha256().equals(receipt.planningBasis().worldPinIdentity()
                .canonicalRootSha256())
            && nativeTiles.rootSha256().equals(nativeTiles.canonicalRootSha256()),
        "Native payloads differ from the bound city/catalog plan");
    require(payloads.size() <= 4096, "Native payload variant budget exceeded");
    Map<String, NativePayloadClosure> payloadMap = new TreeMap<>();
    long totalBytes = 0L;
    // The first payload's index hash becomes the reference that every other payload must match.
    String nativeIndexSha256 = null;
    for (NativePayloadClosure payload : payloads) {
      // Checked before insertion, so the map never grows past 4096 entries.
      require(payloadMap.size() < 4096, "Native payload traversal budget exceeded");
      Objects.requireNonNull(payload, "native payload");
      require(payloadMap.putIfAbsent(payload.buildingId(), payload) == null,
          "Duplicate native payload variant");
      if (nativeIndexSha256 == null) {
        nativeIndexSha256 = payload.nativeIndexSha256();
      }
      require(nativeIndexSha256.equals(payload.nativeIndexSha256()),
          "Native payloads were read through different index bytes");
      totalBytes = Math.addExact(totalBytes, payload.validatedPayloadBytes());
      require(totalBytes <= MAX_PAYLOAD_BYTES, "Native payload byte budget exceeded");
    }
    require(payloadMap.size() == payloads.size(), "Native payload collection changed");
    // The payload building ids must equal exactly the catalog's building ids, which is what lets
    // the loop below look up a closure for every evidence entry.
    require(payloadMap.keySet().equals(receipt.catalogBuildings().stream()
        .map(TerracedCatalogDemandReceipt.CatalogBuildingEvidence::buildingId)
        .collect(Collectors.toSet())), "Native payload closure omits or adds a catalog variant");
    // Bind every exact source tile before walking the world tiles.
    Map<String, Map<SourceTile, NativeTilePayload>> sourceByBuilding = new HashMap<>();
    // Keyed by the tile payload object, so the counts for one source tile are reused each time
    // that tile is placed.
    Map<NativeTilePayload, OperationCounts> sourceCounts = new HashMap<>();
    long sourceCellsInspected = 0L;
    for (TerracedCatalogDemandReceipt.CatalogBuildingEvidence evidence : receipt.catalogBuildings()) {
      NativePayloadClosure closure = payloadMap.get(evidence.buildingId());
      NativeAssetCatalog.BoundVariantReceipt nativeReceipt = evidence.nativeVariant();
      // Each closure must carry the same catalog, asset, variant and resource-list hashes, the
      // same multibuilding id and the same tile grid width and depth as its catalog evidence.
      require(closure.catalogRootSha256().equals(evidence.catalogRootSha256())
              && closure.nativeAssetRootSha256().equals(evidence.nativeAssetRootSha256())
              && closure.nativeVariantSha256().equals(nativeReceipt.nativeVariantSha256())
              && closure.resourceListRootSha256().equals(nativeReceipt.resourceListRootSha256())
              && closure.multibuildingId().equals(evidence.multibuildingId())
              && closure.dimX() == evidence.widthTiles()
              && closure.dimZ() == evidence.depthTiles(),
          "Native payload bytes or tile dimensions differ from the exact catalog");
      sourceCellsInspected = Math.addExact(sourceCellsInspected, closure.cellsInspected());
      require(sourceCellsInspected <= MAX_NATIVE_CELLS,
          "Native source-cell budget exceeded");
      Map<SourceTile, NativeTilePayload> tileMap = new HashMap<>();
      // The value -1 marks that no tile has been seen yet; the first tile's floor count becomes
      // the required count for every other tile of the building.
      int expectedFloors = -1;
      for (NativeTilePayload tile : closure.tiles()) {
        // Tile coordinates must lie inside the width-by-depth grid, and the tile's building id
        // must match the descriptor's entry at that coordinate.
        require(tile.tileX() >= 0 && tile.tileX() < evidence.widthTiles()
                && tile.tileZ() >= 0 && tile.tileZ() < evidence.depthTiles()
                && tile.tileBuildingId().toString().equals(nativeReceipt.entry().tileBuilding(
                tile.tileX(), tile.tileZ())),
            "Native source tile differs from its exact descriptor");
        require(tileMap.putIfAbsent(new SourceTile(tile.tileX(), tile.tileZ()), tile) == null,
            "Duplicate native source tile");
        long state = 0L;
        long hard = 0L;
        long skip = 0L;
        int floorCount = 0;
        for (NativeFloorPayload floorPayload : tile.floors()) {
          // Floors must be numbered 0, 1, 2 and so on in list order; floorCount increments after
          // the comparison, so the second floor must report 1.
          require(floorPayload.floor() == floorCount++, "Native floors are not contiguous");
          // Each floor is 16 by 6 by 16, which is 1536 cells, and every cell is classified under
          // the chosen hard-air mode.
          for (int y = 0; y < 6; y++) {
            for (int z = 0; z < 16; z++) {
              for (int x = 0; x < 16; x++) {
                switch (floorPayload.operationAt(x, y, z, hardAirMode)) {
                  case STATE -> state++;
                  case HARD_AIR -> hard++;
                  // SKIP and VOID_NOOP both count as no-op; any other operation is counted in none
                  // of the three totals.
                  case SKIP, VOID_NOOP -> skip++;
                  default -> { }
                }
              }
            }
          }
        }
        require(floorCount > 0, "Native source tile has no floors");
        if (expectedFloors == -1) {
          expectedFloors = floorCount;
        } else {
          require(floorCount == expectedFloors,
              "Native multibuilding floor count changes under top-left rotation");
        }
        sourceCounts.put(tile, new OperationCounts(state, hard, skip));
      }
      // With distinct, in-range coordinates, a size equal to width times depth means every grid
      // slot is filled; a 2 by 3 building needs 6 tiles.
      require(tileMap.size() == Math.multiplyExact(evidence.widthTiles(), evidence.depthTiles()),
          "Native source tile grid is incomplete");
      sourceByBuilding.put(evidence.buildingId(), tileMap);
    }

    Map<Chunk, BoundTile> boundTiles = new HashMap<>();
    OperationCounts total = new OperationCounts(0L, 0L, 0L);
    for (TerracedNativeTilePlan.Placement placement : nativeTiles.placements()) {
      for (TerracedNativeTilePlan.Tile tile : placement.tiles()) {
        // Looks up the source payload by the world tile's building id and source tile coordinates.
        NativeTilePayload source = sourceByBuilding.get(tile.buildingId())
            .get(new SourceTile(tile.sourceTileX(), tile.sourceTileZ()));
        require(source != null && source.tileBuildingId().toString().equals(tile.nativeBuildingId()),
            "Native world tile has no exact source payload");
        // Projects the lowest and highest corner source cells; with 3 floors the top layer is 3 *
        // 6 - 1 = 17. The results are discarded, so these calls matter only for their effect.
        tile.projectSourceCell(0, 0, 0);
        tile.projectSourceCell(15, Math.subtractExact(Math.multiplyExact(source.floors().size(), 6), 1), 15);
        require(boundTiles.putIfAbsent(tile.chunk(), new BoundTile(tile, source)) == null,
            "Duplicate native world tile");
        // Adds the source tile's counts once per placement, so a source tile used by two world
        // tiles is counted twice.
        total = total.plus(sourceCounts.get(source));
        require(total.total() <= MAX_NATIVE_CELLS,
            "Placed native-cell budget exceeded");
      }
    }
    // Every tile the tile plan declares must have been bound.
    require(boundTiles.size() == nativeTiles.tileCount(), "Native world tile closure is incomplete");
    return new TerracedNativePayloadPlan(nativeTiles, hardAirMode, payloadMap, boundTiles, total);
  }

  public int tileCount() { return tiles.size(); }
  public Set<Chunk> tileChunks() { return tiles.keySet(); }
  public String functionalGeometryRootSha256() { return nativeTiles.functionalGeometryRootSha256(); }
  public String nativeTilePlanRootSha256() { return nativeTiles.rootSha256(); }
  public OperationCounts operationCounts() { return operationCounts; }
  public String rootSha256() { return rootSha256; }
  /**
   * Always false.
   */
  public boolean runtimeEligible() { return false; }

  /**
   * Returns one PartCall per floor of the chunk's source tile, in floor order, or an empty list
   * when no tile is bound to that chunk.
   */
  public List<PartCall> partCallsAt(int chunkX, int chunkZ) {
    BoundTile bound = tiles.get(new Chunk(chunkX, chunkZ));
    if (bound == null) return List.of();
    return bound.source.floors().stream()
        .map(floor -> new PartCall(rootSha256, bound.tile, floor, hardAirMode))
        .toList();
  }

  /**
   * floorDiv and floorMod handle negative coordinates, so x = -1 maps to chunk -1, local 15.
   * localY is taken relative to the tile's absolute source offset in long arithmetic; with offset
   * 64 and y = 77, localY is 13, which is floor 2, layer 1. Heights outside the tile's floors
   * return empty.
   */
  public Optional<Cell> cellAt(int x, int y, int z) {
    BoundTile bound = tiles.get(new Chunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
    if (bound == null) return Optional.empty();
    long localY = (long) y - (long) bound.tile.verticalPlacement().absoluteSourceOffsetY();
    if (localY < 0L || localY >= (long) bound.source.floors().size() * 6L) {
      return Optional.empty();
    }
    // The inverse rotation maps the world-local x and z back to coordinates in the unrotated 16 by
    // 16 source tile.
    TerracedNativeTilePlan.GridPoint source = bound.tile.rotation().inverse().project(
        Math.floorMod(x, 16),
        Math.floorMod(z, 16),
        16,
        16);
    NativeFloorPayload floor = bound.source.floors().get((int) localY / 6);
    NativePaletteEntry payload = floor.entryAt(
        source.x(), (int) localY % 6, source.z());
    return Optional.of(new Cell(
        bound.tile.padId(), bound.tile.nativeBuildingId(), floor.partId().toString(), bound.tile.rotation(),
        floor.operationAt(source.x(), (int) localY % 6, source.z(), hardAirMode),
        payload.blockState(), payload.blockEntityTagJson()));
  }

  /**
   * Requires the receipt to match this plan's functional geometry root and to match its own
   * recomputed root, then checks each of its cells for overlap.
   */
  public void requireSupplementalDisjoint(
      ExactTerracedFunctionalGeometryClosure.Receipt supplemental
  ) {
    require(supplemental.rootSha256().equals(nativeTiles.functionalGeometryRootSha256())
            && supplemental.rootSha256().equals(supplemental.canonicalRootSha256()),
        "Supplemental geometry differs from the native plan");
    for (ExactTerracedFunctionalGeometryClosure.FunctionalCell cell : supplemental.functionalCells()) {
      requireSupplementalCellDisjoint(cell);
    }
  }

  public void requireSupplementalCellDisjoint(
      ExactTerracedFunctionalGeometryClosure.FunctionalCell supplemental
  ) {
    Objects.requireNonNull(supplemental, "supplemental cell");
    if (supplemental.disposition()
        == ExactTerracedFunctionalGeometryClosure.CellDisposition.VERIFY) {
      // VERIFY cells are exempt from the overlap check.
      return;
    }
    ExactTerracedFunctionalGeometryClosure.CellPosition position = supplemental.position();
    // A position outside every bound tile, or outside its floors, has no cell and passes; inside,
    // the native cell must be neither STATE nor HARD_AIR.
    cellAt(position.x(), position.y(), position.z()).ifPresent(cell -> {
      require(cell.operation() != NativeCellOperation.STATE
              && cell.operation() != NativeCellOperation.HARD_AIR,
          "Supplemental cell overlaps native part " + cell.partId() + " of "
              + cell.padId() + " at " + position);
    });
  }

  /**
   * Hashes the schema, tile plan root, hard-air mode, the payload count, six length-prefixed
   * strings per payload in building-id order, and finally the three operation counts.
   */
  public String canonicalRootSha256() {
    try {
      MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
      hashText(sha256, SCHEMA);
      hashText(sha256, nativeTiles.rootSha256());
      hashText(sha256, hardAirMode.name());
      sha256.update(ByteBuffer.allocate(Integer.BYTES)
          .putInt(payloadsByBuilding.size()).array());
      for (NativePayloadClosure payload : payloadsByBuilding.values()) {
        hashText(sha256, payload.buildingId());
        hashText(sha256, payload.catalogRootSha256());
        hashText(sha256, payload.nativeAssetRootSha256());
        hashText(sha256, payload.nativeIndexSha256());
        hashText(sha256, payload.nativeVariantSha256());
        hashText(sha256, payload.resourceListRootSha256());
      }
      // The three counts are written as 8-byte big-endian longs in the order states, hard air,
      // no-op.
      sha256.update(ByteBuffer.allocate(Long.BYTES * 3).putLong(operationCounts.states())
          .putLong(operationCounts.hardAir()).putLong(operationCounts.noOp()).array());
      return HexFormat.of().formatHex(sha256.digest());
    } catch (NoSuchAlgorithmException exception) {
      // Every Java platform is required to supply SHA-256, so this branch is not expected to run.
      throw new AssertionError(exception);
    }
  }

  /**
   * A 4-byte big-endian length precedes the UTF-8 bytes, so "ab" followed by "c" hashes
   * differently from "a" followed by "bc".
   */
  private static void hashText(MessageDigest sha256, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    sha256.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
    sha256.update(bytes);
  }

  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalArgumentException(message);
  }

  private record SourceTile(int x, int z) {}

  private record BoundTile(TerracedNativeTilePlan.Tile tile, NativeTilePayload source) {}

  /**
   * Per-category cell counts; the compact constructor rejects any negative value.
   */
  public record OperationCounts(long states, long hardAir, long noOp) {
    public OperationCounts {
      require(states >= 0L && hardAir >= 0L && noOp >= 0L, "Negative native operation count");
    }

    public long total() {
      // addExact throws on overflow instead of wrapping.
      return Math.addExact(Math.addExact(states, hardAir), noOp);
    }

    /**
     * Sums component-wise with overflow checks; compile uses it to accumulate placed tiles.
     */
    private OperationCounts plus(OperationCounts other) {
      return new OperationCounts(Math.addExact(states, other.states),
          Math.addExact(hardAir, other.hardAir),
          Math.addExact(noOp, other.noOp));
    }
  }

  public record Cell(
      String padId, String nativeBuildingId, String partId, TerracedNativeTilePlan.Rotation rotation,
      NativeCellOperation operation, String sourceBlockState, Optional<String> blockEntityTagJson
  ) {}

  /** A native part call for one floor of a bound world tile, bound to the plan root. */
  public static final class PartCall {
    private final String payloadPlanRootSha256;
    private final TerracedNativeTilePlan.Tile tile;
    private final NativeFloorPayload floor;
    private final NativeHardAirMode hardAirMode;
    private final int worldOffsetY;

    private PartCall(
        String payloadPlanRootSha256, TerracedNativeTilePlan.Tile tile,
        NativeFloorPayload floor, NativeHardAirMode hardAirMode
    ) {
      this.payloadPlanRootSha256 = payloadPlanRootSha256;
      this.tile = tile;
      this.floor = floor;
      this.hardAirMode = hardAirMode;
      // The floor's lowest world Y is floor * 6 plus the tile's absolute source offset. The check
      // below holds only when that offset equals nativeBaseY plus nativePartOffsetDeltaY; with
      // base 60 and delta 4 the offset must be 64, and floor 2 then sits at 76.
      this.worldOffsetY = Math.addExact(
          Math.multiplyExact(floor.floor(), 6),
          tile.verticalPlacement().absoluteSourceOffsetY());
      require(worldOffsetY == Math.addExact(nativeUnalignedOffsetY(),
              tile.verticalPlacement().nativePartOffsetDeltaY()),
          "Native floor relative and absolute offsets disagree");
    }

    public String payloadPlanRootSha256() { return payloadPlanRootSha256; }
    public Chunk chunk() { return tile.chunk(); }
    public String padId() { return tile.padId(); }
    public String buildingId() { return tile.buildingId(); }
    public String nativeBuildingId() { return tile.nativeBuildingId(); }
    public String multibuildingId() { return tile.multibuildingId(); }
    public String partId() { return floor.partId().toString(); }
    public String paletteId() { return floor.paletteId().toString(); }
    public int floor() { return floor.floor(); }
    public int sourceTileX() { return tile.sourceTileX(); }
    public int sourceTileZ() { return tile.sourceTileZ(); }
    public TerracedNativeTilePlan.Rotation rotation() { return tile.rotation(); }
    public NativeHardAirMode hardAirMode() { return hardAirMode; }
    public int nativeUnalignedOffsetY() {
      return Math.addExact(
          tile.verticalPlacement().nativeBaseY(),
          Math.multiplyExact(floor.floor(), 6));
    }
    /** World Y of this floor's lowest layer. */
    public int worldOffsetY() { return worldOffsetY; }
    /**
     * Each floor spans six layers, so its highest layer is five above its lowest.
     */
    public int worldMaximumY() { return Math.addExact(worldOffsetY, 5); }

    public NativeFloorPayload sourceFloor() { return floor; }

    /**
     * Throws unless the caller's chunk, part id, rotation, projected Y offset and hard-air mode
     * all match this call and both source origins are 0.
     */
    public void requireProjectedInvocation(
        int callChunkX, int callChunkZ, String expectedPartId,
        TerracedNativeTilePlan.Rotation expectedRotation, int sourceOriginX,
        int projectedWorldOffsetY, int sourceOriginZ, NativeHardAirMode expectedHardAirMode
    ) {
      require(chunk().x() == callChunkX && chunk().z() == callChunkZ
              && partId().equals(expectedPartId)
              && rotation() == expectedRotation
              && sourceOriginX == 0 && sourceOriginZ == 0
              && worldOffsetY == projectedWorldOffsetY
              && hardAirMode == expectedHardAirMode,
          "Native part invocation differs from its exact projected chunk/floor");
    }
  }
}

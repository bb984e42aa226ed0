/*
 * Holds the natural-city generation settings and checks at construction that they are positive,
 * stay under fixed caps, and are large enough for one 16x16 chunk query plus its spacing
 * neighborhood. Role sets and size maps are stored as immutable copies. CODEC decodes in three
 * steps: it first demands exactly the expected field names, then parses a flat Wire record, then
 * checks the schema string and runs the same constructor, turning its exceptions into DataResult
 * errors. Encoding goes through Wire.from and JSON.
 */
package com.ixnovik.cities.natural.planning;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.natural.model.NaturalCitySize;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Versioned generation policy. */
public record NaturalCityPolicy(
    int cellSizeBlocks,
    int minimumCitySpacingBlocks,
    int minimumCapitalSpacingBlocks,
    int maximumCandidateCellsPerQuery,
    int maximumResultsPerQuery,
    Set<DtcBiomeRole> allowedBiomeRoles,
    Map<NaturalCitySize, Integer> sizeWeights,
    Map<NaturalCitySize, Integer> sizeRadiiBlocks) {
  /**
   * fromWire rejects any other schema string, and Wire.from always writes this one.
   */
  public static final String SCHEMA = "dtc-cities-natural-city-policy-v1";

  public static final int DEFAULT_CELL_SIZE_BLOCKS = 2_048;
  public static final int DEFAULT_MINIMUM_CITY_SPACING_BLOCKS = 1_536;
  public static final int DEFAULT_MINIMUM_CAPITAL_SPACING_BLOCKS = 4_096;
  public static final int DEFAULT_MAXIMUM_CANDIDATE_CELLS_PER_QUERY = 65_536;
  public static final int DEFAULT_MAXIMUM_RESULTS_PER_QUERY = 4_096;
  /**
   * This cap applies to the cell size, both spacings and every radius.
   */
  public static final int MAXIMUM_BLOCK_SETTING = 1_048_576;
  public static final int MAXIMUM_CANDIDATE_CELLS = 1_048_576;
  public static final int MAXIMUM_RESULTS = 65_536;
  public static final int MAXIMUM_SIZE_WEIGHT = 10_000;

  /**
   * requireExactFields compares the decoded keys against this set by equality, so a new Wire field
   * needs its name added here or every decode fails.
   */
  private static final Set<String> FIELDS =
      Set.of(
          "schema",
          "cell_size_blocks",
          "minimum_city_spacing_blocks",
          "minimum_capital_spacing_blocks",
          "maximum_candidate_cells_per_query",
          "maximum_results_per_query",
          "allowed_biome_roles",
          "small_weight",
          "medium_weight",
          "large_weight",
          "small_radius_blocks",
          "medium_radius_blocks",
          "large_radius_blocks");

  /**
   * A role is matched by its identifier string over DtcBiomeRole.ordered(), and an unknown id
   * becomes a DataResult error.
   */
  private static final Codec<DtcBiomeRole> ROLE_CODEC =
      Codec.STRING.comapFlatMap(
          id ->
              DtcBiomeRole.ordered().stream()
                  .filter(role -> role.identifier().toString().equals(id))
                  .findFirst()
                  .map(DataResult::success)
                  .orElseGet(() -> DataResult.error(() -> "Unknown DTC biome role: " + id)),
          role -> role.identifier().toString());
  /**
   * Duplicates are detected by comparing the HashSet size with the list size; for example [a, b,
   * a] gives 2 against 3 and is rejected.
   */
  private static final Codec<List<DtcBiomeRole>> ROLE_LIST_CODEC =
      ROLE_CODEC
          .listOf()
          .flatXmap(
              roles ->
                  new HashSet<>(roles).size() == roles.size()
                      ? DataResult.success(List.copyOf(roles))
                      : DataResult.error(() -> "Allowed DTC biome roles contain duplicates"),
              roles ->
                  // Encoded in DtcBiomeRole.ordered() order, not caller order.
                  DataResult.success(DtcBiomeRole.ordered().stream().filter(roles::contains).toList()));

  private static final Codec<Wire> RECORD_CODEC =
      RecordCodecBuilder.create(instance -> instance.group(
          Codec.STRING.fieldOf("schema").forGetter(Wire::schema),
          Codec.INT.fieldOf("cell_size_blocks").forGetter(Wire::cellSizeBlocks),
          Codec.INT.fieldOf("minimum_city_spacing_blocks").forGetter(Wire::minimumCitySpacingBlocks),
          Codec.INT.fieldOf("minimum_capital_spacing_blocks").forGetter(Wire::minimumCapitalSpacingBlocks),
          Codec.INT.fieldOf("maximum_candidate_cells_per_query").forGetter(Wire::maximumCandidateCellsPerQuery),
          Codec.INT.fieldOf("maximum_results_per_query").forGetter(Wire::maximumResultsPerQuery),
          ROLE_LIST_CODEC.fieldOf("allowed_biome_roles").forGetter(Wire::allowedBiomeRoles),
          Codec.INT.fieldOf("small_weight").forGetter(Wire::smallWeight),
          Codec.INT.fieldOf("medium_weight").forGetter(Wire::mediumWeight),
          Codec.INT.fieldOf("large_weight").forGetter(Wire::largeWeight),
          Codec.INT.fieldOf("small_radius_blocks").forGetter(Wire::smallRadiusBlocks),
          Codec.INT.fieldOf("medium_radius_blocks").forGetter(Wire::mediumRadiusBlocks),
          Codec.INT.fieldOf("large_radius_blocks").forGetter(Wire::largeRadiusBlocks))
              .apply(instance, Wire::new));

  /** Rejects unknown or missing fields before decoding the record. */
  public static final Codec<NaturalCityPolicy> CODEC =
      Codec.PASSTHROUGH.flatXmap(
          dynamic ->
              requireExactFields(dynamic)
                  .flatMap(RECORD_CODEC::parse)
                  .flatMap(NaturalCityPolicy::fromWire),
          policy ->
              RECORD_CODEC.encodeStart(JsonOps.INSTANCE, Wire.from(policy))
                  .map(element -> new Dynamic<>(JsonOps.INSTANCE, element)));

  /**
   * Checks run in this order because later arithmetic relies on the earlier caps to keep its long
   * values small.
   */
  public NaturalCityPolicy {
    if (cellSizeBlocks < 1) {
      throw new IllegalArgumentException("Natural-city density cell size must be positive");
    }
    if (minimumCitySpacingBlocks < 1 || minimumCapitalSpacingBlocks < 1) {
      throw new IllegalArgumentException("Natural and capital spacing must be positive");
    }
    if (maximumCandidateCellsPerQuery < 1 || maximumResultsPerQuery < 1) {
      throw new IllegalArgumentException("Natural-city query limits must be positive");
    }
    if (cellSizeBlocks > MAXIMUM_BLOCK_SETTING
        || minimumCitySpacingBlocks > MAXIMUM_BLOCK_SETTING
        || minimumCapitalSpacingBlocks > MAXIMUM_BLOCK_SETTING) {
      throw new IllegalArgumentException(
          "Natural-city block settings exceed the immutable runtime safety cap "
              + MAXIMUM_BLOCK_SETTING);
    }
    if (maximumCandidateCellsPerQuery > MAXIMUM_CANDIDATE_CELLS) {
      throw new IllegalArgumentException(
          "Natural-city candidate-cell limit exceeds the immutable runtime safety cap "
              + MAXIMUM_CANDIDATE_CELLS);
    }
    if (maximumResultsPerQuery > MAXIMUM_RESULTS) {
      throw new IllegalArgumentException(
          "Natural-city result limit exceeds the immutable runtime safety cap " + MAXIMUM_RESULTS);
    }
    if (maximumResultsPerQuery > maximumCandidateCellsPerQuery) {
      throw new IllegalArgumentException(
          "Natural-city result limit cannot exceed the candidate-cell limit");
    }
    Objects.requireNonNull(allowedBiomeRoles, "allowedBiomeRoles");
    // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so empty input goes
    // through noneOf and reaches the clearer message below.
    EnumSet<DtcBiomeRole> roles =
        allowedBiomeRoles.isEmpty()
            ? EnumSet.noneOf(DtcBiomeRole.class)
            : EnumSet.copyOf(allowedBiomeRoles);
    if (roles.isEmpty()) {
      throw new IllegalArgumentException("At least one DTC biome role must be allowed");
    }
    allowedBiomeRoles = Set.copyOf(roles);
    sizeWeights = validatedSizeMap(sizeWeights, false, MAXIMUM_SIZE_WEIGHT, "weight");
    sizeRadiiBlocks = validatedSizeMap(sizeRadiiBlocks, true, MAXIMUM_BLOCK_SETTING, "radius");
    // The sum is taken as a long; totalSizeWeight later converts it with toIntExact, which needs
    // it to fit in an int.
    long totalWeight =
        sizeWeights.values().stream().mapToLong(Integer::longValue).sum();
    if (totalWeight < 1L || totalWeight > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(
          "At least one natural-city size must have positive weight");
    }
    int maximumRadius =
        sizeRadiiBlocks.values().stream().mapToInt(Integer::intValue).max().orElseThrow();
    // With the defaults, the largest radius is 384, which is below the 2048 cell size.
    if (maximumRadius >= cellSizeBlocks) {
      throw new IllegalArgumentException(
          "Natural-city radii must be smaller than one density cell");
    }
    // The 2L keeps the product in long arithmetic; with the defaults, 1536 is greater than 768.
    if (minimumCitySpacingBlocks <= 2L * maximumRadius) {
      throw new IllegalArgumentException(
          "Minimum city spacing must leave a positive gap between two maximum-radius footprints");
    }
    // This is ceiling division; with the defaults, 1536 over 2048 rounds up to 1 cell.
    long spacingCells = Math.floorDiv(
        (long) minimumCitySpacingBlocks + cellSizeBlocks - 1L, cellSizeBlocks);
    long maximumChunkCells = maximumChunkQueryCellSpan(cellSizeBlocks, maximumRadius);
    // One chunk's cell span plus a conflict ring on each side; with the defaults this is 2 + 2·1 =
    // 4.
    long requiredCandidates = Math.addExact(maximumChunkCells, 2L * spacingCells);
    // The first comparison bounds requiredCandidates by a cap of at most 2^20 before squaring, so
    // the square cannot overflow; with the defaults, 16 is at most 65536.
    if (requiredCandidates > maximumCandidateCellsPerQuery
        || requiredCandidates * requiredCandidates > maximumCandidateCellsPerQuery) {
      throw new IllegalArgumentException(
          "Candidate-cell limit cannot cover one complete 16x16 production chunk query and "
              + "its local conflict neighborhood");
    }
    // A chunk query may return up to span² cells; with the defaults, 4 is at most 4096.
    if (maximumResultsPerQuery < maximumChunkCells * maximumChunkCells) {
      throw new IllegalArgumentException(
          "Result limit cannot cover one complete 16x16 production chunk query");
    }
  }

  /** Built-in default policy. */
  public static NaturalCityPolicy conservativeDefaults() {
    // These values pass every constructor check: the weights total 100, the largest radius is 384
    // and the candidate need is 16.
    return new NaturalCityPolicy(
        DEFAULT_CELL_SIZE_BLOCKS,
        DEFAULT_MINIMUM_CITY_SPACING_BLOCKS,
        DEFAULT_MINIMUM_CAPITAL_SPACING_BLOCKS,
        DEFAULT_MAXIMUM_CANDIDATE_CELLS_PER_QUERY,
        DEFAULT_MAXIMUM_RESULTS_PER_QUERY,
        EnumSet.allOf(DtcBiomeRole.class),
        Map.of(
            NaturalCitySize.SMALL, 60,
            NaturalCitySize.MEDIUM, 30,
            NaturalCitySize.LARGE, 10),
        Map.of(
            NaturalCitySize.SMALL, 192,
            NaturalCitySize.MEDIUM, 256,
            NaturalCitySize.LARGE, 384));
  }

  /** Largest configured city radius. */
  public int maximumRadiusBlocks() {
    return sizeRadiiBlocks.values().stream().mapToInt(Integer::intValue).max().orElseThrow();
  }

  /** Number of cell rings covering the minimum city spacing. */
  public int conflictCellRadius() {
    // This uses the same ceiling as the constructor; spacing 4096 with cell 2048 gives 2, and 4097
    // gives 3.
    return Math.toIntExact(
        Math.floorDiv((long) minimumCitySpacingBlocks + cellSizeBlocks - 1L, cellSizeBlocks));
  }

  private static long maximumChunkQueryCellSpan(int cellSize, int maximumRadius) {
    // A 16-block chunk is widened by the largest radius on each side; with the defaults, 16 +
    // 2·384 = 784.
    long expandedCoordinate = 16L + 2L * maximumRadius;
    // The extra 1 covers a chunk range that is not aligned to cells and straddles a boundary; with
    // the defaults, ceil(784/2048) + 1 = 2.
    return Math.floorDiv(expandedCoordinate + cellSize - 1L, cellSize) + 1L;
  }

  int totalSizeWeight() {
    return Math.toIntExact(sizeWeights.values().stream().mapToLong(Integer::longValue).sum());
  }

  private static Map<NaturalCitySize, Integer> validatedSizeMap(
      Map<NaturalCitySize, Integer> source, boolean positiveOnly, int maximum, String what) {
    Objects.requireNonNull(source, what + "s");
    // Equality with the full enum set rejects any map that lacks a size class.
    if (!source.keySet().equals(EnumSet.allOf(NaturalCitySize.class))) {
      throw new IllegalArgumentException("Size " + what + "s must name every size class exactly once");
    }
    EnumMap<NaturalCitySize, Integer> copy = new EnumMap<>(NaturalCitySize.class);
    for (NaturalCitySize size : NaturalCitySize.values()) {
      int value = Objects.requireNonNull(source.get(size), what + " for " + size);
      // Weights may be zero, but a radius must be at least 1.
      if (value < (positiveOnly ? 1 : 0)) {
        throw new IllegalArgumentException("Natural-city size " + what + " is outside its valid range");
      }
      if (value > maximum) {
        throw new IllegalArgumentException(
            "Natural-city size " + what + " exceeds the immutable runtime safety cap " + maximum);
      }
      copy.put(size, value);
    }
    return Map.copyOf(copy);
  }

  private static DataResult<Dynamic<?>> requireExactFields(Dynamic<?> dynamic) {
    // getMapValues yields an error when the input is not a map.
    return dynamic.getMapValues()
        .flatMap(
            fields -> {
              Set<String> actual = new HashSet<>();
              for (Dynamic<?> rawKey : fields.keySet()) {
                DataResult<String> key = rawKey.asString();
                if (key.error().isPresent()) {
                  return DataResult.error(() -> "Natural-city policy has a non-string field name");
                }
                actual.add(key.result().orElseThrow());
              }
              // Set equality rejects both missing and extra names, and the message lists both
              // sets.
              return actual.equals(FIELDS)
                  ? DataResult.success(dynamic)
                  : DataResult.error(
                      () -> "Natural-city policy fields differ; expected=" + FIELDS
                          + ", actual=" + actual);
            });
  }

  private static DataResult<NaturalCityPolicy> fromWire(Wire wire) {
    if (!SCHEMA.equals(wire.schema())) {
      return DataResult.error(() -> "Unsupported natural-city policy schema: " + wire.schema());
    }
    try {
      return DataResult.success(new NaturalCityPolicy(
          wire.cellSizeBlocks(),
          wire.minimumCitySpacingBlocks(),
          wire.minimumCapitalSpacingBlocks(),
          wire.maximumCandidateCellsPerQuery(),
          wire.maximumResultsPerQuery(),
          Set.copyOf(wire.allowedBiomeRoles()),
          Map.of(
              NaturalCitySize.SMALL, wire.smallWeight(),
              NaturalCitySize.MEDIUM, wire.mediumWeight(),
              NaturalCitySize.LARGE, wire.largeWeight()),
          Map.of(
              NaturalCitySize.SMALL, wire.smallRadiusBlocks(),
              NaturalCitySize.MEDIUM, wire.mediumRadiusBlocks(),
              NaturalCitySize.LARGE, wire.largeRadiusBlocks())));
    } catch (IllegalArgumentException | NullPointerException exception) {
      // Constructor validation failures and null rejections become DataResult errors carrying
      // their message.
      return DataResult.error(exception::getMessage);
    }
  }

  /**
   * Mirrors the flat JSON layout, with one int per size class instead of maps.
   */
  private record Wire(
      String schema,
      int cellSizeBlocks,
      int minimumCitySpacingBlocks,
      int minimumCapitalSpacingBlocks,
      int maximumCandidateCellsPerQuery,
      int maximumResultsPerQuery,
      List<DtcBiomeRole> allowedBiomeRoles,
      int smallWeight,
      int mediumWeight,
      int largeWeight,
      int smallRadiusBlocks,
      int mediumRadiusBlocks,
      int largeRadiusBlocks) {
    private static Wire from(NaturalCityPolicy policy) {
      // Roles are written in DtcBiomeRole.ordered() order, so the output does not depend on the
      // set's iteration order.
      return new Wire(
          SCHEMA,
          policy.cellSizeBlocks,
          policy.minimumCitySpacingBlocks,
          policy.minimumCapitalSpacingBlocks,
          policy.maximumCandidateCellsPerQuery,
          policy.maximumResultsPerQuery,
          DtcBiomeRole.ordered().stream().filter(policy.allowedBiomeRoles::contains).toList(),
          policy.sizeWeights.get(NaturalCitySize.SMALL),
          policy.sizeWeights.get(NaturalCitySize.MEDIUM),
          policy.sizeWeights.get(NaturalCitySize.LARGE),
          policy.sizeRadiiBlocks.get(NaturalCitySize.SMALL),
          policy.sizeRadiiBlocks.get(NaturalCitySize.MEDIUM),
          policy.sizeRadiiBlocks.get(NaturalCitySize.LARGE));
    }
  }
}

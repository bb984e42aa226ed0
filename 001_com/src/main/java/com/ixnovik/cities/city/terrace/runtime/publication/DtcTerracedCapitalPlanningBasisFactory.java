/*
 * Checks that a terraced world pin, the terraced-city policy and a persisted capital layout agree
 * on world seed and several SHA-256 roots. It then takes the first pine-forest capital in the
 * layout and turns its chunk footprint, buildings and public-space classes into a
 * TerracedCityPlanningBasis. The live-inputs overload of create checks liveness and delegates to
 * the pin/policy/layout overload, whose private helpers each derive one part of the basis from the
 * same source capital. The basis is wrapped in a BoundBasis along with a SHA-256 binding root over
 * the layout roots, the capital's identity and centre, and the basis root; that wrapper reports
 * itself as neither runtime-eligible nor authorizing materialization.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainFeatureClassification;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainReadClosure;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Builds the terraced planning basis for the persisted pine capital's footprint and zoning. */
public final class DtcTerracedCapitalPlanningBasisFactory {
  /**
   * Hashed first into every binding root, so changing this text changes every root that
   * bindingRoot produces.
   */
  public static final String BINDING_SCHEMA =
      "dtc-cities:terraced-pine-capital-planning-binding:v1";
  /**
   * These search and volume limits feed straight into TerrainOptimizationPolicy.Limits. Only the
   * cut, fill and wall-height depths come from the city policy instead.
   */
  private static final int MAX_PADS = 64;
  private static final int MAX_ORIGINS_PER_PAD = 4;
  private static final int MAX_HEIGHTS_PER_ORIGIN = 9;
  private static final int BEAM_WIDTH = 4;
  private static final int MAX_EVALUATIONS = 20000;
  private static final long MAX_CELL_VISITS = 4000000L;
  private static final long MAX_TOTAL_CUT = 100000L;
  private static final long MAX_TOTAL_FILL = 100000L;
  private static final long MAX_GROSS_FORM = 200000L;
  private static final int MINIMUM_USABLE_AREA = 16;
  private static final int MACRO_SPAN = 4;
  private static final int PUBLIC_SPACE_EXTENT_BLOCKS = 8;
  /**
   * With the 4-block service border, the spawn terrace extent works out to 21 + 2 * 4 = 29 blocks,
   * and publicSpace uses that as the public-terrace minimum.
   */
  public static final int SPAWN_LANDING_EXTENT_BLOCKS = 21;
  /** Border around the landing area, in each cardinal direction. */
  public static final int SPAWN_TERRACE_SERVICE_BORDER_BLOCKS = 4;
  /** Extent of the spawn terrace: the landing area plus its border on both sides. */
  public static final int SPAWN_TERRACE_EXTENT_BLOCKS =
      SPAWN_LANDING_EXTENT_BLOCKS + 2 * SPAWN_TERRACE_SERVICE_BORDER_BLOCKS;

  /**
   * Holds only static members, so it is never instantiated.
   */
  private DtcTerracedCapitalPlanningBasisFactory() {
  }

  /** Binds live terraced world inputs to a persisted pine-capital layout. */
  public static BoundBasis create(
      final DtcTerracedCityWorldInputs inputs, final CapitalSettlementLayout layout) {
    final DtcTerracedCityWorldInputs actual =
        Objects.requireNonNull(inputs, "actual terraced world inputs");
    // The liveness check runs before the pin and policy are read from the inputs and passed on.
    actual.requireLive();
    return create(actual.worldPinIdentity(), actual.cityPolicy(), layout);
  }

  /** Binds a world pin and city policy to a persisted layout after checking that their roots agree. */
  public static BoundBasis create(
      final TerracedWorldPinIdentity identity,
      final TerracedCityPolicy policy,
      final CapitalSettlementLayout layout) {
    final TerracedWorldPinIdentity actualIdentity = Objects.requireNonNull(identity, "terraced world pin");
    final TerracedCityPolicy actualPolicy = Objects.requireNonNull(policy, "terraced city policy");
    final CapitalSettlementLayout actualLayout = Objects.requireNonNull(layout, "persisted capital settlement layout");
    // Each mismatch throws IllegalArgumentException through require, and the checks run in this
    // order, so only the first mismatch is reported.
    require(actualIdentity.worldSeed() == actualLayout.worldSeed(), "Terraced world and capital layout seeds differ");
    require(actualIdentity.worldCatalogPin().rootSha256().equals(actualLayout.catalogRootSha256()), "Terraced world and capital layout catalog roots differ");
    require(actualIdentity.nativeAssets().rootSha256().equals(actualLayout.nativeAssetRootSha256()), "Terraced world and capital layout native-asset roots differ");
    require(actualIdentity.structurePolicyRootSha256().equals(actualLayout.structurePolicyRootSha256()), "Terraced world and capital layout structure-policy roots differ");
    // The city-layout policy root is compared with the terraced-city policy, not with the layout;
    // the layout's own city-policy root is only hashed into the binding root.
    require(actualIdentity.cityLayoutPolicyRootSha256().equals(actualPolicy.rootSha256()), "Terraced world pin and terraced-city policy roots differ");
    // Capitals are scanned in layout order, so any later pine-forest capital is ignored; a layout
    // with none throws IllegalArgumentException.
    final CapitalCity source =
        actualLayout.capitals().stream()
            .filter(capital -> capital.biomeRole() == DtcBiomeRole.PINE_FOREST)
            .findFirst()
            .orElseThrow(
                () ->
                    new IllegalArgumentException(
                        "Persisted layout has no canonical pine capital"));
    require(
        source.shape().sizeClass() == CitySizeClass.CAPITAL,
        "Canonical pine target is not a capital");
    // These helpers throw if the capital has no chunks, a building with an unsupported category,
    // or a missing park, parking or plaza class.
    final TerracedCityRequirementSet.PlanningEnvelope envelope = envelope(source);
    final List<TerracedCityPlanningBasis.ZonePoolDemand> pools = zonePools(source);
    final List<TerracedCityPlanningBasis.BuildingDemand> buildings =
        buildingDemands(source);
    // The demand id of the first TRADER-category building is paired below with the capital's own
    // primaryTrader id. A capital without one throws IllegalArgumentException.
    final CityBuildingPlacement trader =
        source.buildings().stream()
            .filter(building -> "TRADER".equals(building.category()))
            .findFirst()
            .orElseThrow(
                () ->
                    new IllegalArgumentException(
                        "Canonical pine capital has no primary trader building"));
    final String primaryTrader = demandId(trader);
    final TerracedWorldPinIdentity.WorldCatalogPinBinding pin =
        actualIdentity.worldCatalogPin();
    final TerracedCityPlanningBasis basis =
        TerracedCityPlanningBasis.create(
            actualIdentity,
            source.id(),
            source.biomeRole().identifier().toString(),
            CitySizeClass.CAPITAL,
            new TerracedCityRequirementSet.CatalogPin(
                pin.revision(), pin.rootSha256()),
            actualPolicy,
            optimizationPolicy(actualPolicy, actualIdentity),
            featurePolicy(actualPolicy),
            new TerracedCityRequirementSet.ChunkCell(
                source.centerChunkX(), source.centerChunkZ()),
            envelope,
            pools,
            buildings,
            new TerracedCityPlanningBasis.PrimaryTraderDemand(
                source.primaryTrader().id(),
                primaryTrader,
                32,
                96,
                128),
            publicSpaces(source));
    // The binding root is computed only after the basis exists, because the basis root is one of
    // its hashed inputs.
    return new BoundBasis(
        actualLayout, source, basis, bindingRoot(actualLayout, source, basis));
  }

  private static TerracedCityRequirementSet.PlanningEnvelope envelope(
      final CapitalCity source) {
    // Chunk coordinates are offsets from the centre chunk. The envelope spans the centre plus the
    // minimum and maximum offsets: with centre X 10 and offsets -2..3, X runs from 8 to 13. An
    // empty chunk list makes orElseThrow fail, and addExact throws on int overflow.
    int minX = source.shape().chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
    int maxX = source.shape().chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
    int minZ = source.shape().chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
    int maxZ = source.shape().chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
    return new TerracedCityRequirementSet.PlanningEnvelope(
        new TerracedCityRequirementSet.ChunkCell(
            Math.addExact(source.centerChunkX(), minX),
            Math.addExact(source.centerChunkZ(), minZ)),
        new TerracedCityRequirementSet.ChunkCell(
            Math.addExact(source.centerChunkX(), maxX),
            Math.addExact(source.centerChunkZ(), maxZ)));
  }

  private static List<TerracedCityPlanningBasis.ZonePoolDemand> zonePools(
      final CapitalCity source) {
    // EnumMap iterates in Zone declaration order, and the LinkedHashSet keeps each building id
    // once per zone even when several placements share it.
    final EnumMap<TerracedCityRequirementSet.Zone, LinkedHashSet<String>> grouped =
        new EnumMap<>(TerracedCityRequirementSet.Zone.class);
    for (final CityBuildingPlacement building : source.buildings()) {
      // An unsupported category throws here before any pool is built.
      final TerracedCityRequirementSet.Zone zone = zone(building.category());
      grouped.computeIfAbsent(zone, ignored -> new LinkedHashSet<>())
          .add(building.buildingId());
    }
    final List<TerracedCityPlanningBasis.ZonePoolDemand> pools =
        new ArrayList<>(grouped.size());
    grouped.forEach(
        (zone, buildingIds) ->
            pools.add(
                new TerracedCityPlanningBasis.ZonePoolDemand(
                    poolId(source, zone), zone,
                    buildingIds.stream().sorted().toList())));
    // Every pool id has the same capital prefix, so this sort orders pools by lowercase zone name.
    // The returned list is unmodifiable.
    pools.sort(Comparator.comparing(TerracedCityPlanningBasis.ZonePoolDemand::id));
    return List.copyOf(pools);
  }

  private static List<TerracedCityPlanningBasis.BuildingDemand> buildingDemands(
      final CapitalCity source) {
    // One demand is created per placement, including placements that repeat a building id. Demands
    // are sorted by demand id, which is the placement id plus a fixed suffix.
    return source.buildings().stream()
        .map(
            building ->
                new TerracedCityPlanningBasis.BuildingDemand(
                    demandId(building),
                    poolId(source, zone(building.category())),
                    building.buildingId(),
                    building.multibuildingId(),
                    1, 1))
        .sorted(Comparator.comparing(TerracedCityPlanningBasis.BuildingDemand::id))
        .toList();
  }

  private static List<TerracedCityPlanningBasis.PublicSpaceMinimum> publicSpaces(
      final CapitalCity source) {
    // All three existing public-space classes must be present. PUBLIC_TERRACE has no source
    // collection to check but is always added as a fourth requirement.
    require(
        !source.parks().isEmpty() && !source.parking().isEmpty()
            && !source.plazas().isEmpty(),
        "Canonical pine capital lacks an existing public-space class");
    return List.of(
        publicSpace(source, TerracedCityRequirementSet.PublicSpaceKind.PARK),
        publicSpace(source, TerracedCityRequirementSet.PublicSpaceKind.PARKING),
        publicSpace(source, TerracedCityRequirementSet.PublicSpaceKind.PLAZA),
        publicSpace(source, TerracedCityRequirementSet.PublicSpaceKind.PUBLIC_TERRACE));
  }

  private static TerracedCityPlanningBasis.PublicSpaceMinimum publicSpace(
      final CapitalCity source, final TerracedCityRequirementSet.PublicSpaceKind kind) {
    // For PARKING the id becomes "<capital id>/terraced/public/parking". The same extent is passed
    // for all four extent arguments: 29 for the public terrace and 8 for the other kinds.
    final String kindId = kind.name().toLowerCase(Locale.ROOT);
    final int minimumExtent = kind == TerracedCityRequirementSet.PublicSpaceKind.PUBLIC_TERRACE
        ? SPAWN_TERRACE_EXTENT_BLOCKS
        : PUBLIC_SPACE_EXTENT_BLOCKS;
    return new TerracedCityPlanningBasis.PublicSpaceMinimum(
        source.id() + "/terraced/public/" + kindId, kind, 1,
        minimumExtent, minimumExtent, minimumExtent, minimumExtent);
  }

  private static TerrainOptimizationPolicy optimizationPolicy(
      final TerracedCityPolicy cityPolicy,
      final TerracedWorldPinIdentity identity) {
    final TerracedCityPolicy.TerrainLimits limits = cityPolicy.terrain();
    // The subtraction is done in long so that extreme world bounds cannot overflow int. For
    // example, minimum Y -64 and exclusive maximum 320 give a height of 384.
    final long authoredHeight =
        Math.subtractExact(
            (long) identity.maximumYExclusive(), (long) identity.minimumY());
    require(authoredHeight >= 1L, "Terraced exact-terrain height must be positive");
    // The column count is the number of full-height columns that fit in
    // ExactTerrainReadClosure.MAX_PARTITIONED_CELLS, capped at 131072. A height larger than that
    // cell limit yields zero columns and is rejected below.
    final long diagnosticColumnsFit =
        Math.min(
            Math.min(131072L, 131072L),
            ExactTerrainReadClosure.MAX_PARTITIONED_CELLS / authoredHeight);
    require(
        diagnosticColumnsFit >= 1L && diagnosticColumnsFit <= Integer.MAX_VALUE,
        "Terraced exact-terrain height leaves no bounded column capacity");
    // The layer budget is columns times height, capped at 8388608. With 131072 columns and height
    // 384 the product is 50331648, so the cap applies. multiplyExact throws on overflow.
    final long exactLayersFit =
        Math.min(8388608L,
            Math.multiplyExact(diagnosticColumnsFit, authoredHeight));
    require(
        exactLayersFit >= 1L && exactLayersFit <= Integer.MAX_VALUE,
        "Terraced exact-terrain layer capacity is invalid");
    return new TerrainOptimizationPolicy(
        new TerrainOptimizationPolicy.Limits(
            (int) diagnosticColumnsFit, (int) exactLayersFit,
            MAX_PADS, MAX_ORIGINS_PER_PAD, MAX_HEIGHTS_PER_ORIGIN, BEAM_WIDTH,
            MAX_EVALUATIONS, MAX_CELL_VISITS,
            limits.maxCutDepth(), limits.maxFillDepth(), limits.maxWallHeight(),
            MAX_TOTAL_CUT, MAX_TOTAL_FILL, MAX_GROSS_FORM,
            MINIMUM_USABLE_AREA, MACRO_SPAN),
        new TerrainOptimizationPolicy.Weights(10L, 2L, 3L, 3L, 1L, 1L));
  }

  private static ExactTerrainFeatureClassification.Policy featurePolicy(
      final TerracedCityPolicy cityPolicy) {
    // The middle value follows the policy's maximum wall height but never drops below 2: a wall
    // height of 1 gives 2, and a wall height of 5 gives 5.
    return new ExactTerrainFeatureClassification.Policy(
        1, Math.max(2, cityPolicy.terrain().maxWallHeight()), 2);
  }

  private static TerracedCityRequirementSet.Zone zone(final String category) {
    Objects.requireNonNull(category, "capital building category");
    // Prefix matching runs before the exact-match switch, so any category starting with
    // RESIDENTIAL maps to the residential zone. Unknown categories throw IllegalArgumentException,
    // and a null category throws NullPointerException.
    if (category.startsWith("RESIDENTIAL")) {
      return TerracedCityRequirementSet.Zone.RESIDENTIAL;
    }
    return switch (category) {
      case "COMMERCIAL", "TRADER", "MEDICAL" ->
          TerracedCityRequirementSet.Zone.COMMERCIAL;
      case "INDUSTRIAL", "WAREHOUSE", "FARM" ->
          TerracedCityRequirementSet.Zone.INDUSTRIAL;
      case "LANDMARK" -> TerracedCityRequirementSet.Zone.CIVIC;
      default ->
          throw new IllegalArgumentException(
              "Unsupported canonical capital building category: " + category);
    };
  }

  private static String poolId(
      final CapitalCity source, final TerracedCityRequirementSet.Zone zone) {
    // Building demands and zone pools both call this, so a demand's pool id always names the pool
    // its category maps to.
    return source.id() + "/terraced/pool/" + zone.name().toLowerCase(Locale.ROOT);
  }

  private static String demandId(final CityBuildingPlacement building) {
    // Placement ids become demand ids with a fixed suffix, so demand ids are distinct whenever
    // placement ids are distinct.
    return building.placementId() + "/terraced_demand";
  }

  private static String bindingRoot(
      final CapitalSettlementLayout layout,
      final CapitalCity source,
      final TerracedCityPlanningBasis basis) {
    final MessageDigest digest;
    try {
      // SHA-256 is a required algorithm on every Java platform, so the catch converts an
      // unreachable checked exception into an AssertionError.
      digest = MessageDigest.getInstance("SHA-256");
    } catch (final NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
    // Fields are hashed in this fixed order, and each string is preceded by its byte length, so
    // "ab" then "c" hashes differently from "a" then "bc". The result is 64 lowercase hex
    // characters.
    put(digest, BINDING_SCHEMA);
    put(digest, layout.capitalAnchorRootSha256());
    put(digest, layout.cityPolicyRootSha256());
    put(digest, source.id());
    put(digest, source.centerChunkX());
    put(digest, source.centerChunkZ());
    put(digest, basis.rootSha256());
    return HexFormat.of().formatHex(digest.digest());
  }

  private static void put(final MessageDigest digest, final String value) {
    // A null field throws NullPointerException here instead of silently hashing a placeholder. The
    // length prefix counts UTF-8 bytes, not characters.
    final byte[] bytes = Objects.requireNonNull(value).getBytes(StandardCharsets.UTF_8);
    put(digest, bytes.length);
    digest.update(bytes);
  }

  private static void put(final MessageDigest digest, final int value) {
    // ByteBuffer defaults to big-endian, so each int contributes exactly four bytes, most
    // significant first.
    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
  }

  /**
   * All validation in this class throws IllegalArgumentException with the given message through
   * this helper.
   */
  private static void require(final boolean condition, final String message) {
    if (!condition) throw new IllegalArgumentException(message);
  }

  /** A non-runtime association between the persisted capital layout and its terraced planning basis. */
  public static final class BoundBasis {
    /**
     * Every field is required non-null by the constructor, and the root is the binding root
     * computed from the other three.
     */
    private final CapitalSettlementLayout capitalLayout;
    private final CapitalCity capital;
    private final TerracedCityPlanningBasis basis;
    private final String rootSha256;

    private BoundBasis(
        final CapitalSettlementLayout capitalLayout,
        final CapitalCity capital,
        final TerracedCityPlanningBasis basis,
        final String rootSha256) {
      this.capitalLayout = Objects.requireNonNull(capitalLayout);
      this.capital = Objects.requireNonNull(capital);
      this.basis = Objects.requireNonNull(basis);
      this.rootSha256 = Objects.requireNonNull(rootSha256);
    }

    public CapitalSettlementLayout capitalLayout() { return capitalLayout; }
    public CapitalCity capital() { return capital; }
    public TerracedCityPlanningBasis basis() { return basis; }
    public String rootSha256() { return rootSha256; }

    /** Confirms that a preparation carries this exact requirement object. */
    public void requirePrepared(
        final DtcTerracedCityTerrainPreparation.Result preparation) {
      // Reference equality is used, so a preparation built from an equal but distinct basis object
      // is rejected.
      require(Objects.requireNonNull(preparation, "genuine terraced terrain preparation")
          .catalog().planningBasis() == basis,
          "Terraced result did not originate from the bound pine-capital basis");
    }

    /**
     * Both answers are constant false whatever the bound contents are.
     */
    public boolean runtimeEligible() { return false; }
    public boolean authorizesMaterialization() { return false; }
  }
}

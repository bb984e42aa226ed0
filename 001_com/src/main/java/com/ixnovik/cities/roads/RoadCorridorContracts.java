/*
 * Exposes v4 city terrain data to a road and bridge integration and feeds that integration's
 * corridor pieces back into the terrain lifecycle. planningContext converts the lifecycle's
 * prepared inputs into public records: each capital with exits derived from its gateway areas,
 * plus a Terrain view delegating to the natural, planned and provider terrain plans.
 * bindCorridorSource wraps a CorridorSource as the lifecycle's corridor provider, copying its
 * pieces chunk by chunk into the contract's own piece type.
 */
package com.ixnovik.cities.roads;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.city.terrain.v4.DtcV4CityTerrainLifecycle;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;

import de.quavero.dtc.biomes.worldgen.DtcV4CityTerrainPlan;
import de.quavero.dtc.biomes.worldgen.DtcV4NaturalTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4PlannedTerrain;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Adapter contracts between the v4 city terrain lifecycle and an external
 * road/bridge integration. {@link Optional#empty()} means the facts were not
 * prepared yet.
 */
public final class RoadCorridorContracts {
  private RoadCorridorContracts() {
  }

  /** Analytic corridor piece owned by a separate road/bridge integration. */
  public enum PieceKind {
    EARTHWORK,
    BRIDGE,
    TUNNEL
  }

  /** One corridor segment handed to the v4 road corridor provider. */
  public record Piece(
      double x0, double z0, int y0,
      double x1, double z1, int y1,
      PieceKind kind,
      double halfWidthBlocks,
      int blendBlocks) {
    /**
     * Only the kind is checked; coordinates, half width and blend distance pass through
     * unvalidated.
     */
    public Piece {
      Objects.requireNonNull(kind, "piece kind");
    }
  }

  /** Source of external-road pieces, queried per chunk. */
  public interface CorridorSource {
    long worldSeed();

    /** @return the piece list for the requested chunk. */
    List<Piece> piecesForChunk(int chunkX, int chunkZ);

    /** Revision of the corridor plan; defaults to 0. */
    default long revision() {
      return 0L;
    }
  }

  /**
   * Unit grid step per heading: north is negative z and east positive x, so one EAST step from (5,
   * 7) lands on (6, 7).
   */
  public enum Heading {
    NORTH(0, -1),
    EAST(1, 0),
    SOUTH(0, 1),
    WEST(-1, 0);

    private final int stepX;
    private final int stepZ;

    Heading(int stepX, int stepZ) {
      this.stepX = stepX;
      this.stepZ = stepZ;
    }

    public int stepX() {
      return stepX;
    }

    public int stepZ() {
      return stepZ;
    }
  }

  /** Preplanned settlement egress point. */
  public record Exit(String cityId, Heading heading, int x, int y, int z) {
    public Exit {
      Objects.requireNonNull(cityId, "city id");
      Objects.requireNonNull(heading, "heading");
    }
  }

  public record Bounds(int minX, int minZ, int maxX, int maxZ) {
    /**
     * Inclusive on every edge: Bounds(0, 0, 15, 15) contains (15, 15) but not (16, 0).
     */
    public boolean contains(int x, int z) {
      return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }
  }

  /** Mandatory capital region exported for road planning. */
  public record Capital(String cityId, String biomeRole, String biomeId,
      int centerX, int centerZ, int groundY, Bounds reservation, List<Exit> exits) {
    /**
     * List.copyOf makes exits immutable and throws on a null list or null element.
     */
    public Capital {
      Objects.requireNonNull(cityId, "city id");
      Objects.requireNonNull(biomeRole, "biome role");
      Objects.requireNonNull(biomeId, "biome id");
      Objects.requireNonNull(reservation, "reservation");
      exits = List.copyOf(exits);
    }
  }

  public record Surface(int groundY, boolean water, int waterSurfaceY) {
  }

  /** Target ground height per column; a column is reserved when a target exists. */
  public interface GroundPlan {
    OptionalInt targetGroundY(int x, int z);
    /**
     * Any column with a target height counts as reserved unless an implementation overrides this.
     */
    default boolean reservedColumn(int x, int z) {
      return targetGroundY(x, z).isPresent();
    }
  }

  /** Additional settlement with its exits and ground plan. */
  public record Settlement(String cityId, String biomeRole,
      int centerX, int centerZ, int groundY, int radiusBlocks,
      Bounds reservation, List<Exit> exits, GroundPlan groundPlan) {
    /**
     * Same null checks as Capital, plus a required ground plan.
     */
    public Settlement {
      Objects.requireNonNull(cityId, "city id");
      Objects.requireNonNull(biomeRole, "biome role");
      Objects.requireNonNull(reservation, "reservation");
      exits = List.copyOf(exits);
      Objects.requireNonNull(groundPlan, "ground plan");
    }
  }

  /** Terrain queries available to road planning. */
  public interface Terrain {
    int seaLevel();
    int estimatedGroundY(int x, int z);
    Surface exactSurface(int x, int z);
    boolean cityOwned(int x, int z);
    boolean supportsConcurrentQueries();
  }

  /** Returns the additional settlements intersecting the given area of the level. */
  public static List<Settlement> additionalCitiesIntersecting(ServerLevel level, int minX, int minZ,
      int maxX, int maxZ) {
    Objects.requireNonNull(level, "server level");
    return DtcCities.roadSettlementsIntersecting(level, minX, minZ, maxX, maxZ);
  }

  /** Inputs transferred to road/bridge planning; the capital list is copied. */
  public record PlanningContext(
      long worldSeed,
      String dimensionId,
      List<Capital> capitals,
      Terrain terrain) {
    /**
     * List.copyOf throws on a null capitals list or null element.
     */
    public PlanningContext {
      Objects.requireNonNull(dimensionId, "dimension id");
      capitals = List.copyOf(capitals);
      Objects.requireNonNull(terrain, "terrain");
    }
  }

  /**
   * Returns empty until the v4 terrain lifecycle has prepared the road corridor
   * inputs.
   */
  public static Optional<PlanningContext> planningContext(MinecraftServer server) {
    Objects.requireNonNull(server, "server");
    Optional<DtcV4CityTerrainLifecycle.RoadCorridorInputs> inputs =
        DtcCities.v4TerrainLifecycle().preparedRoadCorridorInputs(server);
    if (inputs.isEmpty()) {
      return Optional.empty();
    }
    DtcV4CityTerrainLifecycle.RoadCorridorInputs materials = inputs.get();
    MandatoryCapitalRegionsV4 regions = materials.regionalPlan();
    DtcV4CityTerrainPlan terrainPlan = materials.providerPlan();
    List<Capital> capitals = new ArrayList<>();
    for (MandatoryCapitalRegionsV4.CapitalRegion region : regions.anchors()) {
      List<Exit> gateways = new ArrayList<>();
      for (MandatoryCapitalRegionsV4.GatewayRequirement gateway : region.gateways()) {
        MandatoryCapitalRegionsV4.Bounds area = gateway.bounds();
        // Directions are matched by constant name; a direction without a same-named Heading makes
        // valueOf throw IllegalArgumentException.
        Heading heading = Heading.valueOf(gateway.direction().name());
        // floorDiv keeps midpoints consistent for negative coordinates: minX = -5, maxX = -2 gives
        // floorDiv(-7, 2) = -4 where plain division gives -3; minX = 10, maxX = 13 gives 11.
        int midX = Math.floorDiv(area.minX() + area.maxX(), 2);
        int midZ = Math.floorDiv(area.minZ() + area.maxZ(), 2);
        int gatewayX;
        int gatewayZ;
        // The exit sits mid-edge on the gateway area's side opposite the heading: max z for NORTH,
        // min x for EAST, min z for SOUTH, and max x for WEST via the default branch.
        switch (heading) {
          case NORTH -> {
            gatewayX = midX;
            gatewayZ = area.maxZ();
          }
          case EAST -> {
            gatewayX = area.minX();
            gatewayZ = midZ;
          }
          case SOUTH -> {
            gatewayX = midX;
            gatewayZ = area.minZ();
          }
          default -> {
            gatewayX = area.maxX();
            gatewayZ = midZ;
          }
        }
        // The exit height is the gateway's ground level, not the capital's.
        gateways.add(new Exit(region.stableId(), heading, gatewayX,
            gateway.groundY(), gatewayZ));
      }
      // The regional reservation is converted into the public Bounds record with the same
      // inclusive corners.
      MandatoryCapitalRegionsV4.Bounds reservation = region.terrainReservation();
      capitals.add(new Capital(region.stableId(), region.biomeRole().name(), region.biomeId(),
          region.centerX(), region.centerZ(), region.groundY(),
          new Bounds(reservation.minX(), reservation.minZ(),
              reservation.maxX(), reservation.maxZ()), gateways));
    }

    DtcV4NaturalTerrain natural = materials.naturalTerrain();
    DtcV4PlannedTerrain planned = materials.plannedTerrain();
    // The anonymous Terrain captures the plans read above, so its answers stay tied to these
    // prepared inputs.
    Terrain terrain = new Terrain() {
      @Override
      public int seaLevel() {
        // Sea level is a fixed constant, not read from the level.
        return 63;
      }

      @Override
      public int estimatedGroundY(int x, int z) {
        return natural.estimatedGroundY(x, z);
      }

      @Override
      public Surface exactSurface(int x, int z) {
        DtcV4PlannedTerrain.SurfaceSample sample = planned.sampleSurface(x, z);
        // && binds before ||, so water means a WATER fluid, or any fluid other than NONE whose
        // free world surface lies above the free ocean floor.
        boolean water = sample.surfaceFluid() == DtcV4PlannedTerrain.SurfaceFluid.WATER
            || sample.worldSurfaceFreeY() > sample.oceanFloorFreeY()
            && sample.surfaceFluid() != DtcV4PlannedTerrain.SurfaceFluid.NONE;
        // Heights are one below the first free block: oceanFloorFreeY = 50 and worldSurfaceFreeY =
        // 64 with WATER give Surface(49, true, 63); on dry land waterSurfaceY equals groundY.
        return new Surface(sample.oceanFloorFreeY() - 1, water,
            water ? sample.worldSurfaceFreeY() - 1 : sample.oceanFloorFreeY() - 1);
      }

      @Override
      public boolean cityOwned(int x, int z) {
        // Ownership comes from the provider plan's reserved columns, not from the capital list
        // built above.
        return terrainPlan.isReservedColumn(x, z);
      }

      @Override
      public boolean supportsConcurrentQueries() {
        return natural.supportsConcurrentPlanningQueries();
      }
    };
    return Optional.of(new PlanningContext(regions.worldSeed(), regions.dimensionId(),
        capitals, terrain));
  }

  public static void bindCorridorSource(MinecraftServer server, CorridorSource source) {
    Objects.requireNonNull(server, "server");
    Objects.requireNonNull(source, "corridor source");
    // The provider keeps the source and forwards each call, so seed, revision and pieces are read
    // fresh on every query rather than captured at binding.
    DtcCities.v4TerrainLifecycle().bindRoadCorridorProvider(server,
        new DtcV4RoadCorridorContract.Provider() {
          @Override
          public long worldSeed() {
            return source.worldSeed();
          }

          @Override
          public long revision() {
            return source.revision();
          }

          @Override
          public List<DtcV4RoadCorridorContract.Piece> piecesForChunk(int chunkX, int chunkZ) {
            // The source must return a non-null list; each call builds a new list and keeps no
            // reference to the source's.
            List<Piece> owned = source.piecesForChunk(chunkX, chunkZ);
            List<DtcV4RoadCorridorContract.Piece> copied = new ArrayList<>(owned.size());
            for (Piece piece : owned) {
              // Kinds map by constant name onto the contract's Kind; a name with no match makes
              // valueOf throw.
              copied.add(new DtcV4RoadCorridorContract.Piece(
                  piece.x0(), piece.z0(), piece.y0(),
                  piece.x1(), piece.z1(), piece.y1(),
                  DtcV4RoadCorridorContract.Kind.valueOf(piece.kind().name()),
                  piece.halfWidthBlocks(), piece.blendBlocks()));
            }
            return copied;
          }
        });
  }
}

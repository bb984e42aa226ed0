/*
 * Samples overworld terrain heights, surface fluid and noise biomes for capital planning without
 * generating chunks. The constructor reflectively checks whether the generator keeps
 * NoiseBasedChunkGenerator's own column methods and picks one of three column strategies. That
 * strategy yields TerrainFacts, which are paired with the noise biome at the column's surface Y to
 * build CapitalTerrainSample or SurfaceObservation values. Biome hints and prechecks query quart
 * heights across the prepared surface-Y bounds. Coarse surveys batch the four eight-block lattice
 * points of each chunk into one interpolated NoiseChunk walk and keep a bounded map of partly
 * consumed tiles.
 */
package com.ixnovik.cities.capital.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.planning.CapitalHydrology;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.capital.runtime.mixin.DtcNoiseChunkClimateSamplerInvoker;

import de.calsator.world.port211.SrvPort;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Samples the vanilla Minecraft overworld through the selected noise recipe.
 */
public final class MinecraftCapitalTerrainSampler implements CapitalTerrainSampler {
  /**
   * Caches the reflective check per generator class, so each class pays the getDeclaredMethod walk
   * once. The result is true only when the type is a NoiseBasedChunkGenerator and all four methods
   * below resolve to declarations in NoiseBasedChunkGenerator itself.
   */
  private static final ClassValue<Boolean> NATIVE_COLUMN_SEMANTICS =
      new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
          // Generators outside the noise-based hierarchy cannot be cast later, so they are
          // rejected before any reflection.
          if (!NoiseBasedChunkGenerator.class.isAssignableFrom(type)) {
            return false;
          }
          // An override of any one of these four methods in a subclass makes the whole check
          // false, because the native paths rely on the base-class behaviour of each.
          try {
            return inheritsNativeMethod(
                    type, "getBaseHeight", int.class, int.class, Heightmap.Types.class,
                    LevelHeightAccessor.class, RandomState.class)
                && inheritsNativeMethod(
                    type, "getBaseColumn", int.class, int.class, LevelHeightAccessor.class,
                    RandomState.class)
                && inheritsNativeMethod(type, "generatorSettings")
                && inheritsNativeMethod(
                    type, "iterateNoiseColumn", LevelHeightAccessor.class, RandomState.class,
                    int.class, int.class, MutableObject.class, Predicate.class);
          } catch (SecurityException | LinkageError ignored) {
            // A reflection or class-loading failure is treated as non-native, which routes the
            // generator to the height-map API path.
            return false;
          }
        }
      };

  private final ServerLevel level;
  private final ChunkGenerator generator;
  private final RandomState randomState;
  private final BiomeSource biomeSource;
  /**
   * Column strategy chosen once at construction; its mode also decides extendedSiteSurvey and
   * whether surface-Y bounds exist.
   */
  private final PreparedColumnSampler columns;
  /**
   * Empty unless the generator is native and its cell width divides both the 16-block tile and the
   * 8-block step.
   */
  private final Optional<PreparedCoarseTileSampler> coarseTiles;
  /**
   * Maps a block X/Z to a climate sampler; on the fallback paths it returns the shared uncached
   * sampler for every column.
   */
  private final BiFunction<Integer, Integer, Climate.Sampler> cachedClimateSampler;
  private final boolean extendedSiteSurvey;

  /** Lists contract biomes that the overworld biome source can never emit. */
  public static List<String> missingContractBiomes(MinecraftServer server) {
    // Only keyed holders count. An unkeyed holder is skipped, so a role whose biome appears only
    // through such a holder is reported missing.
    ServerLevel overworld = Objects.requireNonNull(server.overworld(), "server overworld");
    Set<ResourceLocation> possible = new HashSet<>();
    BiomeSource source = overworld.getChunkSource().getGenerator().getBiomeSource();
    for (Holder<Biome> holder : source.possibleBiomes()) {
      holder.unwrapKey().ifPresent(key -> possible.add(key.location()));
    }
    List<String> missing = new ArrayList<>();
    // Output follows DtcBiomeRole.ordered(), so the list order is stable across runs.
    for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
      if (!possible.contains(role.identifier())) {
        missing.add(role.identifier().toString());
      }
    }
    return List.copyOf(missing);
  }

  /**
   * Field order matters: columns must be prepared before extendedSiteSurvey, which reads
   * columns.mode().
   */
  public MinecraftCapitalTerrainSampler(MinecraftServer server) {
    Objects.requireNonNull(server, "server");
    this.level = Objects.requireNonNull(server.overworld(), "server overworld");
    this.generator = level.getChunkSource().getGenerator();
    this.randomState = level.getChunkSource().randomState();
    this.biomeSource = generator.getBiomeSource();
    this.columns = prepareColumns(generator, level, randomState);
    this.coarseTiles = prepareCoarseTiles(generator, level, randomState);
    this.cachedClimateSampler = prepareCachedClimateSampler(generator, level, randomState);
    // A missing density-function registry yields an empty ID list, which alone makes the extended
    // survey unsupported.
    this.extendedSiteSurvey =
        supportsExtendedSiteSurvey(
            columns.mode(),
            generator instanceof NoiseBasedChunkGenerator noiseGenerator
                ? noiseGenerator.generatorSettings().unwrapKey()
                : Optional.empty(),
            level.registryAccess().registry(Registries.DENSITY_FUNCTION).map(
                    registry -> registry.registryKeySet().stream()
                        .map(key -> key.location())
                        .toList())
                .orElse(List.of()));
  }

  @Override
  public CapitalTerrainSample sample(int x, int z) {
    // The biome is taken at the column's own surface height, so the same X/Z can give a different
    // biome than a fixed-height query would.
    var column = columns.sample(x, z);
    return terrainSample(column, biomeAt(x, column.surfaceY(), z));
  }

  @Override
  public boolean supportsExtendedSiteSurvey() {
    return extendedSiteSurvey;
  }

  @Override
  public boolean supportsClimateSiteSurvey() {
    return true;
  }

  @Override
  public boolean supportsFlatCapitalBorderContractPlanning() {
    return true;
  }

  /**
   * Returns true only for the early native column path on the vanilla overworld
   * settings whose density functions all belong to the minecraft namespace.
   */
  static boolean supportsExtendedSiteSurvey(
      ColumnMode columnMode,
      Optional<ResourceKey<NoiseGeneratorSettings>> generatorSettings,
      Collection<ResourceLocation> densityFunctionIds) {
    Objects.requireNonNull(columnMode, "column mode");
    Objects.requireNonNull(generatorSettings, "settings key");
    Objects.requireNonNull(densityFunctionIds, "density IDs");
    // Example: EARLY_NATIVE mode, the OVERWORLD settings key and IDs all in the minecraft
    // namespace give true. One ID in another namespace, a null ID, an empty ID list or
    // NATIVE_COLUMN mode each give false.
    return columnMode == ColumnMode.EARLY_NATIVE
        && generatorSettings.filter(NoiseGeneratorSettings.OVERWORLD::equals).isPresent()
        && !densityFunctionIds.isEmpty()
        && densityFunctionIds.stream().allMatch(
            id -> id != null && "minecraft".equals(id.getNamespace()));
  }

  @Override
  public BiomeHint biomeHint(
      DtcBiomeRole expected, int x, int z, SampleDomain domain) {
    Objects.requireNonNull(expected, "expected biome role");
    Objects.requireNonNull(domain, "sample domain");
    // Surface bounds are present only for the two native column modes. Height-map-only generators
    // therefore report the hint as unavailable without querying any biome.
    Optional<SurfaceYBounds> bounds = columns.surfaceYBounds();
    if (bounds.isEmpty()) {
      return BiomeHint.unavailable();
    }
    // A single hint makes one query, so the uncached sampler is used and no noise chunk is built.
    Climate.Sampler sampler = randomState.sampler();
    return singlePointBiomeHint(
        expected, domain, bounds.orElseThrow(), quartY -> {
          Holder<Biome> biome = biomeSource.getNoiseBiome(
              QuartPos.fromBlock(x), quartY, QuartPos.fromBlock(z), sampler);
          Optional<DtcBiomeRole> role = mapRole(biome);
          // nativeRiver is set only when no role matched. BiomePossibility rejects a river flag
          // together with a role, so this order avoids that exception. Passing false for standing
          // fluid is enough because only the RIVER outcome is tested.
          return new BiomePossibility(
              role,
              role.isEmpty()
                  && hydrology(biome, false) == CapitalHydrology.RIVER);
        });
  }

  @Override
  public PrecheckResult precheck(
      DtcBiomeRole expected, int x, int z, SampleDomain domain) {
    Objects.requireNonNull(expected, "expected biome role");
    Objects.requireNonNull(domain, "sample domain");
    Optional<SurfaceYBounds> bounds = columns.surfaceYBounds();
    if (bounds.isEmpty()) {
      // Zero queried quarts, because no biome lookup was attempted.
      return PrecheckResult.inconclusive(0);
    }
    Climate.Sampler initialSampler = randomState.sampler();
    // One-element arrays give the lambda mutable state shared across its calls within this
    // precheck.
    Climate.Sampler[] cachedSampler = new Climate.Sampler[1];
    int[] queryIndex = new int[1];
    return precheckBiomeEnvelope(
        expected,
        domain,
        bounds.orElseThrow(),
        quartY -> {
          Climate.Sampler sampler = initialSampler;
          // The first query uses the plain sampler. The cached sampler is built lazily on the
          // second query and then reused, so a precheck settled by its first quart never builds a
          // noise chunk.
          if (queryIndex[0]++ > 0) {
            if (cachedSampler[0] == null) {
              cachedSampler[0] = cachedClimateSampler.apply(x, z);
            }
            sampler = cachedSampler[0];
          }
          Holder<Biome> biome = biomeSource.getNoiseBiome(
              QuartPos.fromBlock(x), quartY, QuartPos.fromBlock(z), sampler);
          Optional<DtcBiomeRole> role = mapRole(biome);
          return new BiomePossibility(
              role,
              role.isEmpty()
                  && hydrology(biome, false) == CapitalHydrology.RIVER);
        });
  }

  /**
   * Prepares a per-column climate sampler, preferring vanilla's cached climate path.
   *
   * <p>If this generator does not expose the required native hooks, or creating
   * the cached sampler fails, the plain uncached sampler is returned instead.
   */
  static BiFunction<Integer, Integer, Climate.Sampler> prepareCachedClimateSampler(
      ChunkGenerator generator,
      LevelHeightAccessor height,
      RandomState randomState) {
    Objects.requireNonNull(generator, "generator");
    Objects.requireNonNull(height, "height accessor");
    Objects.requireNonNull(randomState, "random state");
    Climate.Sampler fallback = randomState.sampler();
    // The isAssignableFrom test checks that the invoker interface has been applied to NoiseChunk;
    // without it the cast below would fail.
    if (!hasNativeColumnSemantics(generator.getClass())
        || !DtcNoiseChunkClimateSamplerInvoker.class.isAssignableFrom(NoiseChunk.class)) {
      return (x, z) -> fallback;
    }

    NoiseGeneratorSettings settings =
        ((NoiseBasedChunkGenerator) generator).generatorSettings().value();
    // Clamped bounds must be cell-aligned and non-empty, or climateNoiseChunk would throw on every
    // call.
    NoiseSettings bounds = settings.noiseSettings().clampToHeightAccessor(height);
    if (!alignedNonEmpty(bounds)) {
      return (x, z) -> fallback;
    }

    // This picker reports the settings' default fluid at sea level for every position. Climate
    // sampling only needs a valid picker, not real aquifer fluids.
    Aquifer.FluidStatus fluid =
        new Aquifer.FluidStatus(settings.seaLevel(), settings.defaultFluid());
    Aquifer.FluidPicker picker = (x, y, z) -> fluid;
    // Each call builds a fresh one-cell noise chunk for that column. A failure affects only that
    // call, which falls back to the uncached sampler.
    return (x, z) -> {
      try {
        NoiseChunk chunk = climateNoiseChunk(
            settings, bounds, randomState, picker, x, z);
        return ((DtcNoiseChunkClimateSamplerInvoker) (Object) chunk)
            .dtcCities$cachedClimateSampler(
                randomState.router(), settings.spawnTarget());
      } catch (RuntimeException | LinkageError ignored) {
        return fallback;
      }
    };
  }

  /**
   * Creates a one-cell vanilla noise chunk aligned to the native cell that
   * contains the biome quart of the given block position.
   */
  static NoiseChunk climateNoiseChunk(
      NoiseGeneratorSettings settings,
      NoiseSettings bounds,
      RandomState randomState,
      Aquifer.FluidPicker fluidPicker,
      int x,
      int z) {
    Objects.requireNonNull(settings, "noise generator settings");
    Objects.requireNonNull(bounds, "noise bounds");
    Objects.requireNonNull(randomState, "random state");
    Objects.requireNonNull(fluidPicker, "fluid picker");
    if (!alignedNonEmpty(bounds)) {
      throw new IllegalArgumentException(
          "Climate cache requires aligned non-empty noise bounds");
    }
    // The quart start rounds the block down to a multiple of 4, and the cell start rounds that
    // down to a multiple of the cell width. Example with cell width 4: x = 13 gives quart 3, block
    // 12, cell start 12. x = -3 gives quart -1, block -4, floorMod(-4, 4) = 0, cell start -4.
    int cellWidth = bounds.getCellWidth();
    int quartStartX = QuartPos.toBlock(QuartPos.fromBlock(x));
    int quartStartZ = QuartPos.toBlock(QuartPos.fromBlock(z));
    int cellStartX = quartStartX - Math.floorMod(quartStartX, cellWidth);
    int cellStartZ = quartStartZ - Math.floorMod(quartStartZ, cellWidth);
    // A cell count of 1 makes the chunk cover exactly the one horizontal cell that contains the
    // quart.
    return new NoiseChunk(
        1,
        randomState,
        cellStartX,
        cellStartZ,
        bounds,
        SrvPort.emptyBeardifier(),
        settings,
        fluidPicker,
        Blender.empty());
  }

  /**
   * Samples capital terrain together with the observed surface biome identity.
   *
   * @param x world X coordinate
   * @param z world Z coordinate
   * @return terrain sample and the observed noise biome ID
   */
  public SurfaceObservation sampleObserved(int x, int z) {
    // Same path as sample(), but the observation also keeps the biome's registry ID.
    TerrainFacts column = columns.sample(x, z);
    return observation(column, biomeAt(x, column.surfaceY(), z));
  }

  /**
   * Opens a stateful coarse-survey sampler.
   *
   * <p>Supported native generators sample whole chunk tiles on the eight-block
   * lattice and retain only a bounded number of partially consumed tiles; other
   * generators, or a bound of zero, use the direct column path.
   *
   * @param maximumPendingTiles nonnegative partial-tile retention bound
   * @return stateful coarse-survey sampler for one planning pass
   */
  public CoarseSurveySampler openCoarseSurvey(int maximumPendingTiles) {
    // Zero is allowed and selects the direct column path. Values above MAX_COARSE_SURVEY_TILES are
    // refused here and again in the sampler's constructor.
    if (maximumPendingTiles < 0 || maximumPendingTiles > MAX_COARSE_SURVEY_TILES) {
      throw new IllegalArgumentException(
          "Coarse survey tile bound is outside 0..4096");
    }
    // Tile batching needs both a positive bound and a prepared tile reader. Otherwise the null
    // query makes the sampler read each point directly.
    CoarseTileQuery tileColumns =
        maximumPendingTiles > 0
            ? coarseTiles.<CoarseTileQuery>map(sampler -> sampler::sample).orElse(null)
            : null;
    return new CoarseSurveySampler(
        columns::sample,
        tileColumns,
        (column, x, z) ->
            observation(column, biomeAt(x, column.surfaceY(), z)),
        maximumPendingTiles);
  }

  private Holder<Biome> biomeAt(int x, int surfaceY, int z) {
    // All three coordinates are converted to quart units, so positions in the same 4×4×4 quart
    // return the same biome.
    return biomeSource.getNoiseBiome(
        QuartPos.fromBlock(x),
        QuartPos.fromBlock(surfaceY),
        QuartPos.fromBlock(z),
        randomState.sampler());
  }

  private static CapitalTerrainSample terrainSample(
      TerrainFacts column, Holder<Biome> biome) {
    // The same fluid flag feeds the sample and the hydrology, so LAKE can only appear when the
    // column reported surface fluid.
    boolean standingFluid = column.fluidPresent();
    CapitalHydrology hydrology = hydrology(biome, standingFluid);
    return new CapitalTerrainSample(
        mapRole(biome), column.surfaceY(), column.oceanFloorY(),
        standingFluid, hydrology);
  }

  static SurfaceObservation observation(
      TerrainFacts column, Holder<Biome> biome) {
    Objects.requireNonNull(column, "terrain facts");
    Objects.requireNonNull(biome, "observed biome");
    return new SurfaceObservation(
        terrainSample(column, biome),
        biome.unwrapKey().map(key -> key.location().toString()));
  }

  /**
   * Prepares the coarse-tile reader when the selected generator, height bounds
   * and native cell width fit the eight-block tile lattice. A rejected prepare
   * leaves all observations on columns.
   */
  static Optional<PreparedCoarseTileSampler> prepareCoarseTiles(
      ChunkGenerator generator,
      LevelHeightAccessor height,
      RandomState randomState) {
    Objects.requireNonNull(generator, "generator");
    Objects.requireNonNull(height, "height accessor");
    Objects.requireNonNull(randomState, "random state");
    // Non-native generators cannot be cast to NoiseBasedChunkGenerator, so they never get a tile
    // reader.
    if (!hasNativeColumnSemantics(generator.getClass())) {
      return Optional.empty();
    }
    NoiseGeneratorSettings settings =
        ((NoiseBasedChunkGenerator) generator).generatorSettings().value();
    NoiseSettings bounds = settings.noiseSettings().clampToHeightAccessor(height);
    int cellWidth = bounds.getCellWidth();
    // The cell width must divide both 16 and 8 so that lattice columns sit on cell corners.
    // Example: width 4 passes (16 % 4 = 0, 8 % 4 = 0). Width 16 fails because 8 % 16 = 8.
    if (!alignedNonEmpty(bounds)
        || cellWidth <= 0
        || TILE_BLOCKS % cellWidth != 0
        || COARSE_TILE_STEP % cellWidth != 0) {
      return Optional.empty();
    }
    Aquifer.FluidPicker fluidPicker = nativeFluidPicker(settings);
    // The lambda captures the minimum build height once; tiles later use it as the fallback
    // surface height.
    return Optional.of(new PreparedCoarseTileSampler(
        (chunkX, chunkZ) -> sampleCoarseTile(
            settings, bounds, randomState, fluidPicker,
            height.getMinBuildHeight(), chunkX, chunkZ)));
  }

  static Aquifer.FluidPicker nativeFluidPicker(NoiseGeneratorSettings settings) {
    Objects.requireNonNull(settings, "noise generator settings");
    // The picker chooses lava strictly below the lower of -54 and sea level, and the default fluid
    // at sea level everywhere else. Example: sea level 63 gives lava below -54. Sea level -60
    // gives lava below -60.
    Aquifer.FluidStatus lava =
        new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
    int seaLevel = settings.seaLevel();
    Aquifer.FluidStatus fluid =
        new Aquifer.FluidStatus(seaLevel, settings.defaultFluid());
    Aquifer.FluidStatus air = new Aquifer.FluidStatus(
        DimensionType.MIN_Y * 2, Blocks.AIR.defaultBlockState());
    return (x, y, z) -> y < Math.min(-54, seaLevel) ? lava : fluid;
  }

  /**
   * Samples the four eight-block lattice columns of one chunk tile by walking
   * the native noise interpolation across the tile's cells once.
   */
  static TerrainTile sampleCoarseTile(
      NoiseGeneratorSettings settings,
      NoiseSettings bounds,
      RandomState randomState,
      Aquifer.FluidPicker fluidPicker,
      int minBuildHeight,
      int chunkX,
      int chunkZ) {
    Objects.requireNonNull(settings, "noise generator settings");
    Objects.requireNonNull(bounds, "noise bounds");
    Objects.requireNonNull(randomState, "random state");
    Objects.requireNonNull(fluidPicker, "fluid picker");
    int cellWidth = bounds.getCellWidth();
    if (!alignedNonEmpty(bounds)
        || cellWidth <= 0
        || TILE_BLOCKS % cellWidth != 0
        || COARSE_TILE_STEP % cellWidth != 0) {
      throw new IllegalArgumentException(
          "Coarse tile requires aligned eight-block native cells");
    }
    // multiplyExact throws ArithmeticException instead of wrapping for chunk coordinates far
    // enough out to overflow block X or Z.
    int minX = Math.multiplyExact(chunkX, TILE_BLOCKS);
    int minZ = Math.multiplyExact(chunkZ, TILE_BLOCKS);
    // The count of cells spanned by one 8-block step. It is used for both X and Z, and the chunk
    // gets one extra cell so that the cell starting at offset 8 exists. Example: width 4 gives 2
    // and three cells covering 12 blocks. Width 8 gives 1 and two cells.
    int maximumCellZ = COARSE_TILE_STEP / cellWidth;
    CoarseTileNoiseChunk noise = new CoarseTileNoiseChunk(
        maximumCellZ + 1, randomState, minX, minZ, bounds, settings,
        fluidPicker);
    // Slots follow the localX * 2 + localZ layout that TerrainTile.at and PendingTerrainTile.take
    // index into.
    TerrainFacts[] columns = new TerrainFacts[4];
    // NoiseChunk interpolation requires this order: initialize the first X slice, then for each
    // cell advance, sample, and swap slices before the next cell, and stop interpolation at the
    // end.
    noise.initializeForFirstCellX();
    for (int cellX = 0; cellX <= maximumCellZ; cellX++) {
      noise.advanceCellX(cellX);
      // Only the first and last cells hold lattice columns; the cells between are advanced only to
      // keep interpolation slices in step.
      if (cellX == 0 || cellX == maximumCellZ) {
        int worldXOffset = cellX == 0 ? 0 : COARSE_TILE_STEP;
        int localX = cellX == 0 ? 0 : 1;
        columns[localX * 2] = sampleCoarseTileColumn(
            noise, settings.defaultBlock(), bounds, minBuildHeight,
            minX + worldXOffset, minZ, 0);
        columns[localX * 2 + 1] = sampleCoarseTileColumn(
            noise, settings.defaultBlock(), bounds, minBuildHeight,
            minX + worldXOffset, minZ + COARSE_TILE_STEP, maximumCellZ);
      }
      // No swap after the last cell, because no further advanceCellX follows.
      if (cellX < maximumCellZ) {
        noise.swapSlices();
      }
    }
    noise.stopInterpolation();
    return new TerrainTile(chunkX, chunkZ, List.of(columns));
  }

  private static TerrainFacts sampleCoarseTileColumn(
      CoarseTileNoiseChunk noise,
      BlockState defaultBlock,
      NoiseSettings bounds,
      int minBuildHeight,
      int worldX,
      int worldZ,
      int cellZ) {
    // A fresh scan per column, because ColumnScan keeps traversal state.
    ColumnScan scan = new ColumnScan(bounds, minBuildHeight);
    int cellHeight = bounds.getCellHeight();
    // floorDiv keeps negative minimum Y correct. Example: minY -64, height 384, cell height 8 give
    // first cell index -8 and 48 cells.
    int minimumCellY = Math.floorDiv(bounds.minY(), cellHeight);
    int cellCount = Math.floorDiv(bounds.height(), cellHeight);
    OptionalInt stopHeight = OptionalInt.empty();
    // Walks from the top down, so the first opaque hits are the height-map tops. Example with the
    // numbers above: cellY 47, localY 7 gives worldY (-8 + 47) * 8 + 7 = 319.
    for (int cellY = cellCount - 1; cellY >= 0; cellY--) {
      noise.selectCellYZ(cellY, cellZ);
      for (int localY = cellHeight - 1; localY >= 0; localY--) {
        int worldY = (minimumCellY + cellY) * cellHeight + localY;
        noise.updateForY(worldY, (double) localY / cellHeight);
        // X and Z deltas are 0 because lattice columns lie exactly on cell corners.
        noise.updateForX(worldX, 0.0D);
        noise.updateForZ(worldZ, 0.0D);
        BlockState state = noise.dtcInterpolatedState();
        // A null interpolated state is read as the settings' default block.
        if (scan.test(state == null ? defaultBlock : state)) {
          // The stop height is worldY + 1. After test() the scan's nextY is worldY - 1, so this
          // matches the nextY + 2 check in finish.
          stopHeight = OptionalInt.of(worldY + 1);
          return scan.finish(stopHeight);
        }
      }
    }
    return scan.finish(stopHeight);
  }

  /**
   * Chooses the early-stopping native iterator when the generator inherits
   * vanilla's column methods and exposes the iteration hook. Other native
   * generators read the full base column; everything else uses the two
   * height-map queries plus a full column.
   */
  static PreparedColumnSampler prepareColumns(
      ChunkGenerator generator,
      LevelHeightAccessor heightAccessor,
      RandomState randomState) {
    Objects.requireNonNull(generator, "generator");
    Objects.requireNonNull(heightAccessor, "height accessor");
    Objects.requireNonNull(randomState, "random state");
    // The minimum build height doubles as the default for both heights when a column has no
    // matching block.
    int fallbackHeight = heightAccessor.getMinBuildHeight();
    if (hasNativeColumnSemantics(generator.getClass())) {
      NoiseSettings bounds = ((NoiseBasedChunkGenerator) generator)
          .generatorSettings().value().noiseSettings()
          .clampToHeightAccessor(heightAccessor);
      if (alignedNonEmpty(bounds)) {
        // The maximum surface Y is one above the top noise block, since heights are reported as y
        // + 1. Example: minY -64, height 384 give bounds -64..320. Math.max keeps the record from
        // being inverted when the noise top lies below the build minimum.
        Optional<SurfaceYBounds> surfaceBounds =
            Optional.of(new SurfaceYBounds(
                fallbackHeight,
                Math.max(fallbackHeight,
                    Math.addExact(bounds.minY(), bounds.height()))));
        // NativeNoiseColumnAccess exposes the early-stopping iterator; generators without it read
        // the whole base column instead.
        if (generator instanceof NativeNoiseColumnAccess accessor) {
          return new PreparedColumnSampler(ColumnMode.EARLY_NATIVE,
              (x, z) -> {
                // The scan is both the iterator's stop predicate and the source of the result;
                // finish cross-checks the height the iterator reports.
                ColumnScan scan = new ColumnScan(bounds, fallbackHeight);
                OptionalInt stopHeight =
                    accessor.dtcCities$iterateNoiseColumn(
                        heightAccessor, randomState, x, z, null, scan);
                return scan.finish(stopHeight);
              }, surfaceBounds);
        }
        // This path reads the full native column, then derives both heights and the fluid flag
        // from it.
        return new PreparedColumnSampler(
            ColumnMode.NATIVE_COLUMN,
            (x, z) -> facts(deriveHeights(
                generator.getBaseColumn(x, z, heightAccessor, randomState),
                bounds, fallbackHeight), fallbackHeight), surfaceBounds);
      }
    }
    // Three generator calls per column, and no surface bounds. Biome hints are therefore
    // unavailable and prechecks inconclusive for these generators.
    return new PreparedColumnSampler(
        ColumnMode.ORIGINAL_APIS,
        (x, z) -> {
          int worldSurfaceY = generator.getBaseHeight(
              x, z, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState);
          int oceanFloorY = generator.getBaseHeight(
              x, z, Heightmap.Types.OCEAN_FLOOR_WG, heightAccessor, randomState);
          NoiseColumn column =
              generator.getBaseColumn(x, z, heightAccessor, randomState);
          return facts(
              new ColumnSample(column, worldSurfaceY, oceanFloorY), fallbackHeight);
        },
        Optional.empty());
  }

  private static TerrainFacts facts(ColumnSample column, int fallbackHeight) {
    // Fluid is read from the block just below the surface, and only when the surface is above the
    // build minimum. A column with no opaque block keeps the fallback height and reports no fluid.
    boolean fluidPresent = column.surfaceY() > fallbackHeight
        && !column.column().getBlock(column.surfaceY() - 1)
        .getFluidState().isEmpty();
    return new TerrainFacts(
        column.surfaceY(), column.oceanFloorY(), fluidPresent);
  }

  private static long coordinateKey(int x, int z) {
    // X fills the high 32 bits. Z is masked so its sign does not spread into them. Example: x = 1,
    // z = -1 gives 0x1_FFFF_FFFF, not -1.
    return (((long) x) << 32) ^ (z & 0xFFFF_FFFFL);
  }

  /**
   * Samples only the vertical center quart of the surface bounds. Query failure
   * is a failed hint; query success with another biome is an observed mismatch.
   */
  static BiomeHint singlePointBiomeHint(
      DtcBiomeRole expected,
      SampleDomain domain,
      SurfaceYBounds bounds,
      QuartBiomeQuery query) {
    Objects.requireNonNull(expected, "expected biome role");
    Objects.requireNonNull(domain, "sample domain");
    Objects.requireNonNull(bounds, "surface-Y bounds");
    Objects.requireNonNull(query, "quart biome query");
    // The representative is the floor midpoint in quart units. Example: bounds -64..320 give
    // quarts -16..80 and representative 32.
    int minimum = QuartPos.fromBlock(bounds.minimumInclusive());
    int maximum = QuartPos.fromBlock(bounds.maximumInclusive());
    int representative = minimum + (maximum - minimum) / 2;
    try {
      BiomePossibility observed =
          Objects.requireNonNull(query.query(representative), "quart biome result");
      if (observed.role().filter(expected::equals).isPresent()) {
        return BiomeHint.observedTargetRole();
      }
      // A native river counts only in the outer ring; elsewhere the same result is a mismatch.
      if (domain == SampleDomain.OUTER_RING
          && observed.nativeRiver()) {
        return BiomeHint.observedNativeRiver();
      }
      return BiomeHint.observedMismatch();
    } catch (RuntimeException | LinkageError ignored) {
      return BiomeHint.failedQuery();
    }
  }

  /**
   * Queries the center quart and expands outward through the surface bounds.
   * Rejects only when every queried quart is a definite mismatch; any possible
   * match or query failure is inconclusive.
   */
  static PrecheckResult precheckBiomeEnvelope(
      DtcBiomeRole expected,
      SampleDomain domain,
      SurfaceYBounds bounds,
      QuartBiomeQuery query) {
    Objects.requireNonNull(expected, "expected biome role");
    Objects.requireNonNull(domain, "sample domain");
    Objects.requireNonNull(bounds, "surface-Y bounds");
    Objects.requireNonNull(query, "quart biome query");
    int minimum = QuartPos.fromBlock(bounds.minimumInclusive());
    int maximum = QuartPos.fromBlock(bounds.maximumInclusive());
    // Query order is the center, then one above, one below, two above, and so on. Example: quarts
    // 0..3 give center 1 and queries 1, 2, 0, 3. Rejection after four queries needs all four to be
    // mismatches.
    int center = minimum + (maximum - minimum) / 2;
    int queried = 0;
    try {
      for (int step = 0;
          center - step >= minimum || center + step <= maximum;
          step++) {
        int above = center + step;
        if (above <= maximum) {
          // The count is raised before each query, so a query that throws is still included in the
          // inconclusive count.
          queried++;
          BiomePossibility observed =
              Objects.requireNonNull(query.query(above), "quart biome result");
          if (couldPass(expected, domain, observed)) {
            return PrecheckResult.inconclusive(queried);
          }
        }
        int below = center - step;
        if (step != 0 && below >= minimum) {
          queried++;
          BiomePossibility observed =
              Objects.requireNonNull(query.query(below), "quart biome result");
          if (couldPass(expected, domain, observed)) {
            return PrecheckResult.inconclusive(queried);
          }
        }
      }
      return PrecheckResult.rejected(queried);
    } catch (RuntimeException ignored) {
      return PrecheckResult.inconclusive(queried);
    }
  }

  private static boolean couldPass(
      DtcBiomeRole expected,
      SampleDomain domain,
      BiomePossibility observed) {
    // Matches the success rules of singlePointBiomeHint: the expected role anywhere, or a native
    // river in the outer ring.
    return observed.role().filter(expected::equals).isPresent()
        || (domain == SampleDomain.OUTER_RING
            && observed.nativeRiver());
  }

  /**
   * One-off column read with the same native-or-height-map choice as prepareColumns, without the
   * early-stop path or fluid facts.
   */
  static ColumnSample sampleColumn(
      ChunkGenerator generator,
      LevelHeightAccessor heightAccessor,
      RandomState randomState,
      int x,
      int z) {
    if (hasNativeColumnSemantics(generator.getClass())) {
      NoiseSettings settings = ((NoiseBasedChunkGenerator) generator)
          .generatorSettings().value().noiseSettings()
          .clampToHeightAccessor(heightAccessor);
      if (alignedNonEmpty(settings)) {
        return deriveHeights(
            generator.getBaseColumn(x, z, heightAccessor, randomState),
            settings, heightAccessor.getMinBuildHeight());
      }
    }
    int worldSurfaceY = generator.getBaseHeight(
        x, z, Heightmap.Types.WORLD_SURFACE_WG, heightAccessor, randomState);
    int oceanFloorY = generator.getBaseHeight(
        x, z, Heightmap.Types.OCEAN_FLOOR_WG, heightAccessor, randomState);
    return new ColumnSample(
        generator.getBaseColumn(x, z, heightAccessor, randomState),
        worldSurfaceY,
        oceanFloorY);
  }


  /** Reports whether the generator type inherits vanilla's native column methods unchanged. */
  public static boolean hasNativeColumnSemantics(Class<?> generatorType) {
    // ClassValue computes the answer once per class and returns the cached Boolean after that.
    return NATIVE_COLUMN_SEMANTICS.get(generatorType);
  }

  private static boolean inheritsNativeMethod(
      Class<?> generatorType,
      String name,
      Class<?>... parameterTypes) {
    // Walks up from the given type to the nearest declaration with these exact parameter types,
    // and accepts it only if that declaration lives in NoiseBasedChunkGenerator. Running out of
    // superclasses without a match gives false.
    Class<?> current = generatorType;
    while (current != null) {
      try {
        Method method = current.getDeclaredMethod(name, parameterTypes);
        return method.getDeclaringClass() == NoiseBasedChunkGenerator.class;
      } catch (NoSuchMethodException ignored) {
        current = current.getSuperclass();
      }
    }
    return false;
  }

  static boolean alignedNonEmpty(NoiseSettings settings) {
    int cellHeight = settings.getCellHeight();
    // The positive cell-height test comes first, so floorMod never divides by zero. Example: minY
    // -64, height 384, cell height 8 pass; minY -60 with cell height 8 fails.
    return cellHeight > 0
        && settings.height() > 0
        && Math.floorMod(settings.minY(), cellHeight) == 0
        && Math.floorMod(settings.height(), cellHeight) == 0;
  }

  /**
   * Derives both height-map heights from a native column by scanning downward
   * from the top of the bounds; both default to {@code fallbackHeight}.
   */
  static ColumnSample deriveHeights(
      NoiseColumn column, NoiseSettings settings, int fallbackHeight) {
    Objects.requireNonNull(column, "native noise column");
    if (!alignedNonEmpty(settings)) {
      throw new IllegalArgumentException(
          "Column heights require non-empty, aligned bounds");
    }
    int worldSurfaceY = fallbackHeight;
    int oceanFloorY = fallbackHeight;
    boolean foundSurface = false;
    boolean foundFloor = false;
    // Scans from the top block downward; each height is the first matching y plus one. The loop
    // stops once both are found, and a height with no match keeps fallbackHeight.
    for (int y = Math.addExact(settings.minY(), settings.height()) - 1;
        y >= settings.minY(); y--) {
      BlockState state = Objects.requireNonNull(
          column.getBlock(y), "native noise column cell");
      if (!foundSurface
          && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(state)) {
        worldSurfaceY = y + 1;
        foundSurface = true;
      }
      if (!foundFloor
          && Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state)) {
        oceanFloorY = y + 1;
        foundFloor = true;
      }
      if (foundSurface && foundFloor) {
        break;
      }
    }
    return new ColumnSample(column, worldSurfaceY, oceanFloorY);
  }

  static Optional<DtcBiomeRole> mapRole(Holder<Biome> biome) {
    Objects.requireNonNull(biome, "biome");
    // The first role in ordered() whose key matches wins; empty when the biome has no role.
    return DtcBiomeRole.ordered().stream()
        .filter(role -> biome.is(role.registryKey()))
        .findFirst();
  }

  static CapitalHydrology hydrology(Holder<Biome> biome, boolean standingFluid) {
    Objects.requireNonNull(biome, "biome");
    // Checks run in order ocean, river, beach, so a biome with several of these tags gets the
    // first one. Standing fluid only decides between LAKE and DRY.
    if (biome.is(BiomeTags.IS_DEEP_OCEAN) || biome.is(BiomeTags.IS_OCEAN)) {
      return CapitalHydrology.OCEAN;
    }
    if (biome.is(BiomeTags.IS_RIVER)) {
      return CapitalHydrology.RIVER;
    }
    if (biome.is(BiomeTags.IS_BEACH)) {
      return CapitalHydrology.BEACH;
    }
    return standingFluid ? CapitalHydrology.LAKE : CapitalHydrology.DRY;
  }

  /** Terrain sample together with the observed biome identity. */
  public record SurfaceObservation(
      CapitalTerrainSample terrain, Optional<String> biomeId) {
    public SurfaceObservation {
      Objects.requireNonNull(terrain, "terrain sample");
      Objects.requireNonNull(biomeId, "observed biome identity");
    }
  }

  @FunctionalInterface
  interface TerrainObservationQuery {
    /** Composes a prepared geometry sample with the requested-point biome. */
    SurfaceObservation observe(TerrainFacts terrain, int x, int z);
  }

  /** Stateful coarse survey pass retaining a bounded number of partly consumed tiles. */
  public static final class CoarseSurveySampler {
    private final ColumnQuery directColumns;
    private final CoarseTileQuery tileColumns;
    private final TerrainObservationQuery observations;
    private final int maximumPendingTiles;
    /**
     * Keys are coordinateKey(chunkX, chunkZ). An entry lives only until all four of its lattice
     * points are taken.
     */
    private final Map<Long, PendingTerrainTile> pendingTiles =
        new HashMap<>();

    CoarseSurveySampler(
        ColumnQuery directColumns,
        CoarseTileQuery tileColumns,
        TerrainObservationQuery observations,
        int maximumPendingTiles) {
      this.directColumns = Objects.requireNonNull(directColumns, "direct coarse columns");
      this.tileColumns = tileColumns;
      this.observations = Objects.requireNonNull(observations, "coarse terrain observations");
      if (maximumPendingTiles < 0 || maximumPendingTiles > MAX_COARSE_SURVEY_TILES) {
        throw new IllegalArgumentException("Coarse survey tile bound is outside 0..4096");
      }
      this.maximumPendingTiles = maximumPendingTiles;
    }

    /** Samples one point, from a pending tile when tile batching is enabled. */
    public SurfaceObservation sampleObserved(int x, int z) {
      // A null tile query means batching is off, and each point is read from its own column.
      TerrainFacts terrain = tileColumns == null
          ? directColumns.sample(x, z)
          : tiledTerrain(x, z);
      return Objects.requireNonNull(
          observations.observe(terrain, x, z),
          "coarse surface observation");
    }

    private TerrainFacts tiledTerrain(int x, int z) {
      // floorDiv maps negative blocks to the right chunk. Example: x = -1 gives chunk -1, not 0.
      int chunkX = Math.floorDiv(x, TILE_BLOCKS);
      int chunkZ = Math.floorDiv(z, TILE_BLOCKS);
      long key = coordinateKey(chunkX, chunkZ);
      PendingTerrainTile pending = pendingTiles.get(key);
      if (pending == null) {
        // A new tile is refused once the bound is reached. Callers must finish tiles, taking all
        // four points, to free slots.
        if (pendingTiles.size() >= maximumPendingTiles) {
          throw new IllegalStateException(
              "Coarse survey pending-tile bound exceeded");
        }
        pending = new PendingTerrainTile(
            Objects.requireNonNull(
                tileColumns.sample(chunkX, chunkZ), "coarse terrain tile"));
        pendingTiles.put(key, pending);
      }
      // take() throws for points off the eight-block lattice or taken twice, so each lattice point
      // can be served once per pass.
      TerrainFacts column = pending.take(x, z);
      if (pending.exhausted()) {
        pendingTiles.remove(key);
      }
      return column;
    }

    boolean tileBatching() {
      return tileColumns != null;
    }

    int pendingTileCount() {
      return pendingTiles.size();
    }
  }

  @FunctionalInterface
  interface CoarseTileQuery {
    /** Returns the four lattice columns of one chunk tile in local X/Z order. */
    TerrainTile sample(int chunkX, int chunkZ);
  }

  record PreparedCoarseTileSampler(CoarseTileQuery query) {
    PreparedCoarseTileSampler {
      Objects.requireNonNull(query, "coarse tile query");
    }

    TerrainTile sample(int chunkX, int chunkZ) {
      return query.sample(chunkX, chunkZ);
    }
  }

  /**
   * Immutable eight-block-lattice terrain for one chunk; columns exist only
   * for local x,z in {0,8}.
   */
  record TerrainTile(
      int chunkX, int chunkZ, List<TerrainFacts> columns) {
    TerrainTile {
      // Copied into an immutable list; exactly four columns are required because indices 0 to 3
      // are read directly.
      columns = List.copyOf(Objects.requireNonNull(columns, "coarse tile columns"));
      if (columns.size() != 4) {
        throw new IllegalArgumentException(
            "Coarse terrain tile must contain four columns");
      }
    }

    TerrainFacts at(int x, int z) {
      if (Math.floorDiv(x, TILE_BLOCKS) != chunkX
          || Math.floorDiv(z, TILE_BLOCKS) != chunkZ) {
        throw new IllegalArgumentException(
            "Coarse point belongs to a different terrain tile");
      }
      int localX = Math.floorMod(x, TILE_BLOCKS);
      int localZ = Math.floorMod(z, TILE_BLOCKS);
      if ((localX != 0 && localX != COARSE_TILE_STEP)
          || (localZ != 0 && localZ != COARSE_TILE_STEP)) {
        throw new IllegalArgumentException(
            "Point is outside the tile's eight-block lattice");
      }
      // Example: x = 24, z = -8 lie in chunk (1, -1) with local (8, 8), giving index 1 * 2 + 1 =
      // 3.
      return columns.get((localX / COARSE_TILE_STEP) * 2 + localZ / COARSE_TILE_STEP);
    }
  }

  /** Tracks which of a tile's four lattice columns are still unconsumed. */
  static final class PendingTerrainTile {
    private final TerrainTile tile;
    /**
     * One bit per lattice column, indexed like TerrainTile.at; all four bits start set.
     */
    private int remaining = COMPLETE_TILE_MASK;

    PendingTerrainTile(TerrainTile tile) {
      this.tile = Objects.requireNonNull(tile, "terrain tile");
    }

    TerrainFacts take(int x, int z) {
      int localX = Math.floorMod(x, TILE_BLOCKS);
      int localZ = Math.floorMod(z, TILE_BLOCKS);
      int index = (localX / COARSE_TILE_STEP) * 2 + localZ / COARSE_TILE_STEP;
      // at() validates the chunk and lattice position and throws before the bit index is used.
      TerrainFacts column = tile.at(x, z);
      int bit = 1 << index;
      if ((remaining & bit) == 0) {
        throw new IllegalStateException("Coarse terrain tile point was consumed twice");
      }
      remaining &= ~bit;
      return column;
    }

    boolean exhausted() {
      return remaining == 0;
    }
  }

  /** Noise chunk exposing its interpolated state for coarse tile sampling. */
  private static final class CoarseTileNoiseChunk extends NoiseChunk {
    CoarseTileNoiseChunk(
        int maximumCellZ,
        RandomState randomState,
        int cellStartBlockX,
        int cellStartBlockZ,
        NoiseSettings settings,
        NoiseGeneratorSettings generatorSettings,
        Aquifer.FluidPicker fluidPicker) {
      // The first argument is the cell count per axis; sampleCoarseTile passes one more than the
      // step's cell count.
      super(maximumCellZ, randomState, cellStartBlockX, cellStartBlockZ,
          settings, SrvPort.emptyBeardifier(), generatorSettings,
          fluidPicker, Blender.empty());
    }

    /**
     * Exposes the protected interpolated-state read to the enclosing sampler.
     */
    BlockState dtcInterpolatedState() {
      return getInterpolatedState();
    }
  }

  /**
   * Upper bound for pending tiles, enforced in both openCoarseSurvey and the sampler's
   * constructor.
   */
  private static final int MAX_COARSE_SURVEY_TILES = 4_096;

  private static final int TILE_BLOCKS = 16;

  private static final int COARSE_TILE_STEP = 8;

  /**
   * Four set bits, one for each lattice column of a tile.
   */
  private static final int COMPLETE_TILE_MASK = 0b1111;

  @FunctionalInterface
  interface QuartBiomeQuery {
    /** Reports the possible role or native river at an absolute quart Y. */
    BiomePossibility query(int quartY);
  }

  @FunctionalInterface
  interface ColumnQuery {
    /** Returns terrain facts for one world column. */
    TerrainFacts sample(int x, int z);
  }

  /**
   * EARLY_NATIVE and NATIVE_COLUMN come with surface-Y bounds, ORIGINAL_APIS does not; only
   * EARLY_NATIVE can enable the extended survey.
   */
  enum ColumnMode { EARLY_NATIVE, NATIVE_COLUMN, ORIGINAL_APIS }

  /** Surface heights and surface fluid presence for one XZ column. */
  record TerrainFacts(
      int surfaceY, int oceanFloorY, boolean fluidPresent) {}

  /** Inclusive minimum and maximum surface Y levels exposed by a terrain sampler. */
  record SurfaceYBounds(int minimumInclusive, int maximumInclusive) {
    SurfaceYBounds {
      // Equal ends are allowed, giving a single-height range.
      if (minimumInclusive > maximumInclusive) {
        throw new IllegalArgumentException("surface-Y bounds are inverted");
      }
    }
  }

  /** Possible role at one quart, or a native river that has no role. */
  record BiomePossibility(
      Optional<DtcBiomeRole> role, boolean nativeRiver) {
    BiomePossibility {
      Objects.requireNonNull(role, "possible biome role");
      // A role and the river flag are mutually exclusive, so callers set the flag only when no
      // role matched.
      if (nativeRiver && role.isPresent()) {
        throw new IllegalArgumentException(
            "a native river cannot also be a DTC land role");
      }
    }
  }

  record PreparedColumnSampler(
      ColumnMode mode,
      ColumnQuery query,
      Optional<SurfaceYBounds> surfaceYBounds) {
    PreparedColumnSampler {
      Objects.requireNonNull(mode, "column mode");
      Objects.requireNonNull(query, "column query");
      // surfaceYBounds must be non-null but may be empty, which is how ORIGINAL_APIS mode reports
      // no bounds.
      Objects.requireNonNull(surfaceYBounds, "surface-Y bounds");
    }

    TerrainFacts sample(int x, int z) {
      return query.sample(x, z);
    }
  }

  /**
   * Downward column predicate that stops once both height-map heights are
   * known, and verifies the reported stop height against its own traversal.
   */
  static final class ColumnScan implements Predicate<BlockState> {
    private final int minY;
    private final int topY;
    private final int fallbackHeight;
    /**
     * The Y the next tested state belongs to, moving down from topY. It always sits one below the
     * last visited block.
     */
    private int nextY;
    private int surfaceY;
    private int floorY;
    private boolean surfaceFound;
    private boolean floorFound;
    /**
     * Taken from the block at the surface only, and set only when that surface lies above
     * fallbackHeight.
     */
    private boolean fluidPresent;

    /**
     * Heights start at fallbackHeight, so an exhausted column with no opaque block reports the
     * build minimum for both.
     */
    ColumnScan(NoiseSettings settings, int fallbackHeight) {
      if (!alignedNonEmpty(settings)) {
        throw new IllegalArgumentException(
            "Early native column requires aligned non-empty bounds");
      }
      this.minY = settings.minY();
      this.topY = Math.addExact(
          settings.minY(), settings.height()) - 1;
      this.nextY = topY;
      this.fallbackHeight = fallbackHeight;
      this.surfaceY = fallbackHeight;
      this.floorY = fallbackHeight;
    }

    @Override
    public boolean test(BlockState state) {
      // Being called after both heights were found, or below minY, means the caller ignored the
      // stop signal or the bounds, so this throws rather than shifting the heights.
      if (nextY < minY || (surfaceFound && floorFound)) {
        throw new IllegalStateException(
            "Native column exceeded its proven traversal bounds");
      }
      Objects.requireNonNull(state, "native noise column cell");
      // Post-decrement ties each state to the Y it came from and moves the cursor down one.
      int y = nextY--;
      if (!surfaceFound
          && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(state)) {
        surfaceY = y + 1;
        surfaceFound = true;
        fluidPresent = surfaceY > fallbackHeight
            && !state.getFluidState().isEmpty();
      }
      if (!floorFound
          && Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state)) {
        floorY = y + 1;
        floorFound = true;
      }
      return surfaceFound && floorFound;
    }

    /**
     * On an early stop, the reported height must be the last visited y plus one, which is nextY +
     * 2. Example: a stop at y = 70 leaves nextY at 69, so 71 is required. Without a stop, the
     * traversal must have reached minY - 1 and no height may be reported.
     */
    TerrainFacts finish(OptionalInt stopHeight) {
      Objects.requireNonNull(stopHeight, "native column traversal result");
      if (surfaceFound && floorFound) {
        if (stopHeight.isEmpty()
            || stopHeight.getAsInt() != nextY + 2) {
          throw new IllegalStateException(
              "Native column early-stop height disagrees with traversal");
        }
      } else if (stopHeight.isPresent() || nextY != minY - 1) {
        throw new IllegalStateException(
            "Native column ended before exhausting its proven bounds");
      }
      return new TerrainFacts(surfaceY, floorY, fluidPresent);
    }

    /** Test-visible measurement of the early-stop contract. */
    int visitedCells() {
      // Example: topY 319 and a stop at y = 70 leave nextY at 69, giving 250 visited cells.
      return topY - nextY;
    }
  }

  record ColumnSample(NoiseColumn column, int surfaceY, int oceanFloorY) {}
}

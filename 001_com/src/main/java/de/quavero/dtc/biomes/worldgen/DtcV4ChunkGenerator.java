/*
 * Generates V4 overworld terrain on top of the standard noise pipeline and reshapes it where bound
 * city plans and road corridors claim ground. Setup has a fixed order under the instance lock. The
 * seed is bound first, then the mandatory city plan, then the optional regional-plan and
 * road-corridor providers, and every binding is refused once structure-state creation or chunk
 * writing has begun. Height, column, carver, structure and fill calls choose the mandatory plan or
 * a cached regional plan per chunk or per block, throw when the two overlap, and fall back to
 * plain noise terrain where neither applies. Natural and planned terrain views let planners sample
 * surfaces before chunks exist, using per-column interpolation scans that stop once the surface is
 * found. Two bounded, access-ordered caches keyed by packed chunk coordinates hold road-corridor
 * pieces and regional-plan futures shared between threads.
 */
package de.quavero.dtc.biomes.worldgen;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.dtc.biomes.DtcBiomeRegistries;
import de.quavero.dtc.biomes.mixin.DtcCarvingMaskAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.CarvingMask;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.slf4j.Logger;

/** Native V4 terrain generator with deterministic Cities ownership. */
public final class DtcV4ChunkGenerator extends NoiseBasedChunkGenerator {
    /**
     * Serializes the biome source, the noise settings holder and the requires_city_plan flag,
     * which defaults to false when the field is absent. Decoding builds the generator through the
     * public constructor, so a non-V4 biome source or a flag that disagrees with the biome
     * source's own flag fails there as well.
     */
    public static final MapCodec<DtcV4ChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source")
                    .forGetter(generator -> ((DtcV4ChunkGenerator) generator).biomeSource),
            NoiseGeneratorSettings.CODEC.fieldOf("settings")
                    .forGetter(NoiseBasedChunkGenerator::generatorSettings),
            Codec.BOOL.optionalFieldOf("requires_city_plan", false)
                    .forGetter(DtcV4ChunkGenerator::requiresCityPlan))
            .apply(instance, DtcV4ChunkGenerator::new));

    /**
     * Used to clear columns above planned ground and as the block of the air fluid status.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /**
     * Writes the suppression line for replaced structure starts and the warning for oversize
     * regional lookups.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keeps a large world scan from becoming a resident planning store.
     * Entries are a few pointers each and exact misses are cached too.
     */
    private static final int MAX_CACHED_REGIONAL_CHUNKS = 8192;
    /**
     * Side length in chunks of one regional structure lookup tile, so one tile spans at most 64 by
     * 64 chunks, which is exactly RegionalCityPlanProvider.MAX_CHUNKS_PER_QUERY and keeps every
     * tile query inside the default provider's chunk limit.
     */
    private static final int STRUCTURE_QUERY_TILE_CHUNKS = 64;
    /**
     * A box needing more tiles than this gets no regional lookup; with 64-chunk tiles a box of up
     * to 128 by 128 chunks, or 256 by 64, still qualifies.
     */
    private static final int MAX_STRUCTURE_QUERY_TILES = 4;

    /**
     * The same object the superclass holds as its biome source, kept under its V4 type so seed and
     * plan bindings can be forwarded to it.
     */
    private final DtcV4BiomeSource biomeSource;
    /**
     * Fixed at construction and always equal to the biome source's own flag; when true, ordinary
     * queries, structure-state creation and chunk writing need a bound plan.
     */
    private final boolean requiresCityPlan;
    /**
     * Null until bindSeed succeeds; once set it is never replaced, and every seed supplied later
     * by a binding or a plan must equal it.
     */
    private volatile SeedBinding seedBinding;
    /**
     * Written once under the instance lock and read without the lock through this volatile field;
     * null means no mandatory plan is bound.
     */
    private volatile DtcV4CityTerrainPlan cityPlan;
    /**
     * Optional source of per-chunk regional plans; can only be bound after the mandatory plan.
     */
    private volatile RegionalCityPlanProvider regionalCityPlanProvider;
    /**
     * Optional source of road corridor pieces; its revision number decides when the piece cache is
     * emptied.
     */
    private volatile DtcV4RoadCorridorContract.Provider roadCorridorProvider;
    /**
     * Revision of the corridor provider that the cached lists were loaded under; read and written
     * only while holding the corridorPiecesByChunk lock.
     */
    private long corridorPiecesRevision;
    /**
     * Access-ordered map, so its iterator starts with the least recently read key and eviction
     * drops that one. Even get reorders such a map, which is why every access here, reads
     * included, holds the map's lock.
     */
    private final Map<Long, List<DtcV4RoadCorridorContract.Piece>> corridorPiecesByChunk =
            new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Stores futures rather than plans so concurrent callers asking for one chunk share a single
     * resolution; also access-ordered for least-recently-read eviction.
     */
    private final Map<Long, CompletableFuture<Optional<DtcV4CityTerrainPlan>>>
            regionalPlansByChunk = new LinkedHashMap<>(256, 0.75f, true);
    /**
     * Set just before the superclass creates structure state; from then on every bind method
     * throws.
     */
    private volatile boolean structureStateCreated;
    /**
     * Set at the start of fillFromNoise; together with the flag above it freezes all bindings.
     */
    private volatile boolean chunkWritingStarted;

    /** Default split Y for single-column surface scans. */
    static final int SPARSE_SURFACE_SPLIT_Y = 48;

    /** Split Y for batched surface scans. */
    static final int BATCH_SURFACE_WINDOW_MIN_Y = 16;

    /**
     * Rejects any biome source that is not the V4 source and any generator flag that differs from
     * the source's requires_city_plan flag, so both always agree on whether a plan is mandatory.
     */
    public DtcV4ChunkGenerator(
            BiomeSource biomeSource,
            Holder<NoiseGeneratorSettings> settings,
            boolean requiresCityPlan
    ) {
        // requireV4Source runs as the super argument, so a wrong source type fails before any
        // superclass state exists and before the cast on the next line.
        super(requireV4Source(biomeSource), settings);
        this.biomeSource = (DtcV4BiomeSource) biomeSource;
        // Example: a biome source built with requires_city_plan true paired with a generator whose
        // flag is absent, and so false, is rejected here with IllegalArgumentException.
        if (this.biomeSource.requiresCityPlan() != requiresCityPlan) {
            throw new IllegalArgumentException(
                    "V4 generator and biome source requires_city_plan fields must match"
            );
        }
        this.requiresCityPlan = requiresCityPlan;
    }

    /**
     * When true, getBaseHeight, getBaseColumn, applyCarvers, createStructures, createState and
     * fillFromNoise all throw until bindCityPlan has run.
     */
    public boolean requiresCityPlan() {
        return requiresCityPlan;
    }

    /** Binds the plan to source, terrain queries, and chunk construction. */
    public synchronized void bindCityPlan(DtcV4CityTerrainPlan terrainPlan) {
        // Checks run in this order and the first failure throws: a non-null plan, no plan bound
        // yet, no structure state created and no chunk written, a bound seed, and a plan built for
        // that same seed.
        Objects.requireNonNull(terrainPlan, "city terrain plan");
        if (cityPlan != null) {
            throw new IllegalStateException("V4 generator already has a Cities plan");
        }
        if (structureStateCreated || chunkWritingStarted) {
            throw new IllegalStateException(
                    "Cities plan cannot be bound after structure-state creation"
            );
        }
        SeedBinding binding = seedBinding;
        if (binding == null) {
            throw new IllegalStateException("world seed must be bound before the Cities plan");
        }
        // A plan made for another seed fails with IllegalStateException, the same type every other
        // seed mismatch uses.
        requireSameSeed(binding.worldSeed(), terrainPlan.worldSeed());

        // The biome source is bound before the volatile field is written, so a thread that sees
        // cityPlan non-null also sees the source bound; if the source call throws, cityPlan stays
        // null.
        biomeSource.bindCityPlan(terrainPlan);
        cityPlan = terrainPlan;
    }

    /**
     * Empty until bindCityPlan succeeds; the plan never changes afterwards.
     */
    public Optional<DtcV4CityTerrainPlan> boundCityPlan() {
        return Optional.ofNullable(cityPlan);
    }

    /** Binds the exact-chunk planning source for nearby city terrain. */
    public synchronized void bindRegionalCityPlanProvider(
            RegionalCityPlanProvider provider
    ) {
        // Requires the seed and the mandatory plan, so it can only follow bindCityPlan; the
        // provider's own worldSeed must match the bound seed, and a second provider is refused.
        RegionalCityPlanProvider source = Objects.requireNonNull(
                provider,
                "regional city plan provider"
        );
        if (regionalCityPlanProvider != null) {
            throw new IllegalStateException(
                    "V4 generator already has a regional Cities provider"
            );
        }
        if (structureStateCreated || chunkWritingStarted) {
            throw new IllegalStateException(
                    "Regional Cities provider cannot be bound after structure-state creation"
            );
        }
        SeedBinding binding = seedBinding;
        if (binding == null || cityPlan == null) {
            throw new IllegalStateException(
                    "World seed and mandatory Cities plan must be bound before regional cities"
            );
        }
        requireSameSeed(binding.worldSeed(), source.worldSeed());
        regionalCityPlanProvider = source;
    }

    public boolean hasRegionalCityPlanProvider() {
        return regionalCityPlanProvider != null;
    }

    /** Binds road corridor geometry before structure-state creation. */
    public synchronized void bindRoadCorridorProvider(
            DtcV4RoadCorridorContract.Provider provider
    ) {
        // Needs only a bound seed, not a city plan, so corridors can be bound for a world whose
        // generator does not require a mandatory plan.
        DtcV4RoadCorridorContract.Provider source = Objects.requireNonNull(
                provider,
                "road corridor provider"
        );
        if (roadCorridorProvider != null) {
            throw new IllegalStateException("V4 generator already has a road corridor provider");
        }
        if (structureStateCreated || chunkWritingStarted) {
            throw new IllegalStateException(
                    "Road corridor provider cannot be bound after structure-state creation"
            );
        }
        SeedBinding binding = seedBinding;
        if (binding == null) {
            throw new IllegalStateException("World seed must be bound before road corridors");
        }
        requireSameSeed(binding.worldSeed(), source.worldSeed());
        roadCorridorProvider = source;
    }

    public boolean hasRoadCorridorProvider() {
        return roadCorridorProvider != null;
    }

    /** Returns the cached road corridor pieces of a chunk, or an empty list without a provider. */
    public List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces(int chunkX, int chunkZ) {
        DtcV4RoadCorridorContract.Provider source = roadCorridorProvider;
        if (source == null) {
            return List.of();
        }
        long key = packChunk(chunkX, chunkZ);
        // The revision is read before taking the lock; a changed revision empties the whole cache,
        // because lists loaded under an older revision belong to the provider's previous state.
        long revision = source.revision();
        synchronized (corridorPiecesByChunk) {
            if (revision != corridorPiecesRevision) {
                corridorPiecesByChunk.clear();
                corridorPiecesRevision = revision;
            }
            List<DtcV4RoadCorridorContract.Piece> cached = corridorPiecesByChunk.get(key);
            if (cached != null) {
                return cached;
            }
        }
        // Loading runs outside the lock so a slow provider does not hold up other chunks;
        // List.copyOf yields an immutable list and rejects null elements, and a null list fails
        // the requireNonNull check.
        List<DtcV4RoadCorridorContract.Piece> loaded = List.copyOf(Objects.requireNonNull(
                source.piecesForChunk(chunkX, chunkZ),
                "road corridor pieces"
        ));
        synchronized (corridorPiecesByChunk) {
            // If the revision moved while loading, this caller still gets its freshly loaded list,
            // but it is not cached, since the cache now belongs to the newer revision.
            if (revision != corridorPiecesRevision) {
                return loaded;
            }
            // putIfAbsent keeps a list a racing thread stored first, and the final get returns the
            // stored list, so all callers of one key under one revision receive the same instance.
            corridorPiecesByChunk.putIfAbsent(key, loaded);
            // Drops least recently read keys until the size is back at the limit; with 8192
            // entries, storing the 8193rd removes exactly one older entry.
            while (corridorPiecesByChunk.size() > MAX_CACHED_REGIONAL_CHUNKS) {
                Long oldest = corridorPiecesByChunk.keySet().iterator().next();
                corridorPiecesByChunk.remove(oldest);
            }
            return corridorPiecesByChunk.get(key);
        }
    }

    /**
     * Binds the seed before the city-planning RNG is opened.
     *
     * <p>The method does not mark structure-state creation complete.
     *
     * @param worldSeed level seed
     * @return immutable mandatory biome rooms
     * @throws IllegalStateException if another seed is already bound
     * @throws IllegalArgumentException if the noise settings do not use sea level 63
     */
    public DtcV4BiomeRoomPlan prepareCityPlanning(long worldSeed) {
        // A repeated call with the same seed is accepted because bindSeed returns early for it;
        // the sea-level check therefore only runs on the first binding.
        bindSeed(worldSeed);
        return mandatoryBiomeRooms();
    }

    /**
     * Returns one immutable ground-height contract for constructive actors.
     *
     * <p>The estimate comes from the seed-bound V4 terrain function rather
     * than a loaded block source.
     *
     * @param blockX world block X
     * @param blockZ world block Z
     * @return buildable ground-surface Y
     * @throws IllegalStateException if {@link #bindSeed(long)} was not called
     */
    public int constructiveEnvironmentGroundY(int blockX, int blockZ) {
        // Depends only on the bound seed and the block position, not on any RandomState or height
        // accessor, so every terrain view returns the same value for a block.
        SeedBinding binding = requireSeedBinding();
        return DtcV4GentleTerrain.groundY(binding.worldSeed(), blockX, blockZ);
    }

    /**
     * Returns the mandatory V4 room-center assignments.
     *
     * @throws IllegalStateException if the seed is not bound yet
     */
    public DtcV4BiomeRoomPlan mandatoryBiomeRooms() {
        // Only the seed binding is checked; the rooms come from the biome source, which bindSeed
        // binds before publishing the seed binding.
        if (seedBinding == null) {
            throw new IllegalStateException("V4 biome rooms are unavailable before seed binding");
        }
        return biomeSource.mandatoryBiomeRooms();
    }

    /**
     * Returns the native V4 terrain surface used by the private city planner.
     *
     * <p>The returned query does not construct a city and does not make the generator
     * ready for normal chunk writing.
     *
     * @param heightAccessor exact target height accessor
     * @param randomState exact target random/noise state
     * @return stable immutable pre-city terrain query
     */
    public DtcV4NaturalTerrain naturalTerrain(
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        // The view captures the accessor and random state, forwards every query to the generator's
        // natural helpers and never consults a city plan or corridor, so it works before
        // bindCityPlan.
        Objects.requireNonNull(heightAccessor, "height accessor");
        Objects.requireNonNull(randomState, "random state");
        return new DtcV4NaturalTerrain() {
            // Tells planners they may issue queries on this view from several threads at once.
            @Override
            public boolean supportsConcurrentPlanningQueries() {
                return true;
            }

            @Override
            public int baseHeight(
                    int blockX,
                    int blockZ,
                    Heightmap.Types type
            ) {
                return naturalBaseHeight(
                        blockX,
                        blockZ,
                        type,
                        heightAccessor,
                        randomState
                );
            }

            @Override
            public int estimatedGroundY(int blockX, int blockZ) {
                return estimatedNaturalGroundY(
                        blockX,
                        blockZ,
                        heightAccessor,
                        randomState
                );
            }

            @Override
            public NoiseColumn baseColumn(int blockX, int blockZ) {
                return naturalBaseColumn(blockX, blockZ, heightAccessor, randomState);
            }

            // Samples the full natural column first, then derives both heightmap free Ys from it
            // in one top-down pass.
            @Override
            public ColumnSample sampleColumn(int blockX, int blockZ) {
                NoiseColumn base =
                        naturalBaseColumn(blockX, blockZ, heightAccessor, randomState);
                return naturalColumnSample(base, heightAccessor);
            }

            // Uses the interpolating scan that stops at the surface, and samples a full column
            // instead when the cell layout cannot be scanned.
            @Override
            public SurfaceSample sampleSurface(int blockX, int blockZ) {
                return naturalSurface(blockX, blockZ, heightAccessor, randomState);
            }

            // Returns every column of the interpolation cell that contains the anchor, keyed by
            // packed block X and Z, or a single entry for the anchor when the layout cannot be
            // batched.
            @Override
            public Map<Long, ColumnSample> sampleColumnBatch(
                    int minBlockX,
                    int minBlockZ
            ) {
                return naturalColumnBatch(
                        minBlockX,
                        minBlockZ,
                        heightAccessor,
                        randomState
                );
            }

            // Returns the 16 by 16 window aligned to multiples of 16 that contains the anchor, or
            // a single entry for the anchor when the layout cannot be batched.
            @Override
            public Map<Long, SurfaceSample> sampleSurfaceBatch(
                    int minBlockX,
                    int minBlockZ
            ) {
                return naturalSurfaceBatch(
                        minBlockX,
                        minBlockZ,
                        heightAccessor,
                        randomState
                );
            }

            // Delegates to the outer method so this view and direct callers share one seed-bound
            // estimate.
            @Override
            public int constructiveEnvironmentGroundY(
                    int blockX,
                    int blockZ
            ) {
                return DtcV4ChunkGenerator.this.constructiveEnvironmentGroundY(
                        blockX,
                        blockZ
                );
            }
        };
    }

    /**
     * Returns the city-overlaid terrain, including regional city plans.
     *
     * @param heightAccessor exact target height accessor
     * @param randomState exact target random/noise state
     * @return city-overlaid terrain view
     */
    public DtcV4PlannedTerrain plannedTerrain(
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        // With the regional halo each query uses the regional plan of the block's chunk whenever
        // that plan influences the block, and the mandatory plan otherwise.
        return plannedTerrain(heightAccessor, randomState, true);
    }

    /**
     * Returns a terrain view that excludes regional city plans and only
     * applies the mandatory city plan.
     */
    public DtcV4PlannedTerrain mandatoryPlannedTerrain(
            LevelHeightAccessor heightAccessor,
            RandomState randomState
    ) {
        // Every query uses the mandatory plan only, and no regional provider is consulted.
        return plannedTerrain(heightAccessor, randomState, false);
    }

    private DtcV4PlannedTerrain plannedTerrain(
            LevelHeightAccessor heightAccessor,
            RandomState randomState,
            boolean includeRegionalHalo
    ) {
        // The mandatory plan must already be bound and is captured once when the view is built;
        // regional plans are still looked up per call.
        Objects.requireNonNull(heightAccessor, "height accessor");
        Objects.requireNonNull(randomState, "random state");
        DtcV4CityTerrainPlan plan = requirePlanForPlannedQuery();
        return new DtcV4PlannedTerrain() {
            @Override
            public int baseHeight(
                    int blockX,
                    int blockZ,
                    Heightmap.Types type
            ) {
                // planForBlock throws when the mandatory and regional plans both influence this
                // block.
                DtcV4CityTerrainPlan cityPlan = includeRegionalHalo
                        ? planForBlock(plan, blockX, blockZ) : plan;
                return plannedBaseHeight(
                        cityPlan,
                        blockX,
                        blockZ,
                        type,
                        heightAccessor,
                        randomState
                );
            }

            @Override
            public NoiseColumn baseColumn(int blockX, int blockZ) {
                DtcV4CityTerrainPlan cityPlan = includeRegionalHalo
                        ? planForBlock(plan, blockX, blockZ) : plan;
                return plannedBaseColumn(
                        cityPlan,
                        blockX,
                        blockZ,
                        heightAccessor,
                        randomState
                );
            }

            @Override
            public ColumnSample sampleColumn(int blockX, int blockZ) {
                DtcV4CityTerrainPlan cityPlan = includeRegionalHalo
                        ? planForBlock(plan, blockX, blockZ) : plan;
                return plannedColumnSample(
                        cityPlan,
                        blockX,
                        blockZ,
                        heightAccessor,
                        randomState
                );
            }

            @Override
            public SurfaceSample sampleSurface(int blockX, int blockZ) {
                DtcV4CityTerrainPlan cityPlan = includeRegionalHalo
                        ? planForBlock(plan, blockX, blockZ) : plan;
                return plannedSurfaceSample(
                        cityPlan,
                        blockX,
                        blockZ,
                        heightAccessor,
                        randomState
                );
            }

            @Override
            public PreparedSurface sampleSurfaceWithReservation(
                    int blockX,
                    int blockZ
            ) {
                // Blocking lookup: the chunk's regional plan is resolved and cached if it is not
                // yet known, so this call may wait on another thread that is already resolving it.
                Optional<DtcV4CityTerrainPlan> regional = includeRegionalHalo
                        ? regionalPlanForChunk(
                        Math.floorDiv(blockX, 16),
                        Math.floorDiv(blockZ, 16)
                ) : Optional.empty();
                // Overlap is checked before any sampling, so a conflicting position throws without
                // touching terrain noise.
                boolean mandatory = plan.influencesEnvironment(blockX, blockZ);
                boolean regionalInfluence = regional
                        .filter(item -> item.influencesEnvironment(blockX, blockZ))
                        .isPresent();
                if (mandatory && regionalInfluence) {
                    throw new IllegalStateException(
                            "Mandatory and regional V4 city terrain overlap at "
                                    + blockX + "," + blockZ
                    );
                }
                // Terrain follows the plan that influences the column, but the reservation flag is
                // the union of both plans, so a column the mandatory plan reserves stays reserved
                // even where the regional plan shapes the ground.
                DtcV4CityTerrainPlan influencing = regionalInfluence
                        ? regional.orElseThrow() : plan;
                SurfaceSample sample = plannedSurfaceSample(
                        influencing,
                        blockX,
                        blockZ,
                        heightAccessor,
                        randomState
                );
                boolean reserved = plan.isReservedColumn(blockX, blockZ)
                        || regional.map(item ->
                        item.isReservedColumn(blockX, blockZ)).orElse(false);
                return new PreparedSurface(sample, reserved);
            }

            @Override
            public Optional<PreparedSurface> peekPreparedSurface(
                    int blockX,
                    int blockZ
            ) {
                // Non-blocking counterpart: an empty outer Optional means the regional plan of
                // this chunk is not known yet, and the method then returns empty instead of
                // resolving it. Without the halo the inner Optional is empty, so only the
                // mandatory plan applies.
                Optional<Optional<DtcV4CityTerrainPlan>> resolved =
                        includeRegionalHalo
                        ? preparedRegionalPlanForChunk(
                        Math.floorDiv(blockX, 16),
                        Math.floorDiv(blockZ, 16)
                ) : Optional.of(Optional.empty());
                if (resolved.isEmpty()) {
                    return Optional.empty();
                }
                Optional<DtcV4CityTerrainPlan> regional = resolved.orElseThrow();
                boolean mandatory = plan.influencesEnvironment(blockX, blockZ);
                boolean regionalInfluence = regional
                        .filter(item -> item.influencesEnvironment(blockX, blockZ))
                        .isPresent();
                if (mandatory && regionalInfluence) {
                    throw new IllegalStateException(
                            "Mandatory and regional V4 city terrain overlap at "
                                    + blockX + "," + blockZ
                    );
                }
                DtcV4CityTerrainPlan influencing = regionalInfluence
                        ? regional.orElseThrow() : plan;
                SurfaceSample sample = plannedSurfaceSample(
                        influencing,
                        blockX,
                        blockZ,
                        heightAccessor,
                        randomState
                );
                boolean reserved = plan.isReservedColumn(blockX, blockZ)
                        || regional.map(item ->
                        item.isReservedColumn(blockX, blockZ)).orElse(false);
                return Optional.of(new PreparedSurface(sample, reserved));
            }

            // Always the mandatory plan captured at creation, never a regional one.
            @Override
            public DtcV4CityTerrainPlan plan() {
                return plan;
            }
        };
    }

    /**
     * Returns the codec stored in the DtcBiomeRegistries.OVERWORLD_NOISE_V4 registry entry rather
     * than the CODEC field itself.
     */
    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return DtcBiomeRegistries.OVERWORLD_NOISE_V4.get();
    }

    @Override
    public ChunkGeneratorStructureState createState(
            HolderLookup<StructureSet> structureSets,
            RandomState randomState,
            long seed
    ) {
        // The seed is bound first, outside the synchronized block because bindSeed takes the same
        // lock itself; a seed that differs from an earlier binding throws before structure state
        // is marked.
        bindSeed(seed);
        synchronized (this) {
            // Checking the plan and setting structureStateCreated in one synchronized block means
            // any bind call either finishes before this point or is refused after it.
            if (requiresCityPlan && cityPlan == null) {
                throw new IllegalStateException(
                        "dtc_overworld_v4 requires a Cities plan before structure-state creation"
                );
            }
            structureStateCreated = true;
        }
        return super.createState(structureSets, randomState, seed);
    }

    @Override
    public int getBaseHeight(
            int x,
            int z,
            Heightmap.Types heightmap,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // With no plan bound and none required the result is plain noise terrain; otherwise
        // planForBlock chooses the regional or mandatory plan, and plannedBaseHeight still returns
        // noise height where that plan neither targets nor influences the column.
        DtcV4CityTerrainPlan terrainPlan = planForOrdinaryQuery();
        DtcV4CityTerrainPlan plan = terrainPlan == null
                ? null : planForBlock(terrainPlan, x, z);
        return plan == null
                ? naturalBaseHeight(x, z, heightmap, level, randomState)
                : plannedBaseHeight(plan, x, z, heightmap, level, randomState);
    }

    @Override
    public NoiseColumn getBaseColumn(
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // Same plan choice as getBaseHeight; the planned branch returns a column rebuilt to the
        // planned ground.
        DtcV4CityTerrainPlan terrainPlan = planForOrdinaryQuery();
        DtcV4CityTerrainPlan plan = terrainPlan == null
                ? null : planForBlock(terrainPlan, x, z);
        return plan == null
                ? naturalBaseColumn(x, z, level, randomState)
                : plannedBaseColumn(plan, x, z, level, randomState);
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(
            Blender blender,
            RandomState randomState,
            StructureManager structureManager,
            ChunkAccess chunk
    ) {
        DtcV4CityTerrainPlan terrainPlan;
        synchronized (this) {
            // The flag is set even when the check below throws, so a failed first write still
            // freezes all later bindings.
            chunkWritingStarted = true;
            terrainPlan = cityPlan;
            if (requiresCityPlan && terrainPlan == null) {
                throw new IllegalStateException(
                        "dtc_overworld_v4 requires a Cities plan before chunk writing"
                );
            }
        }
        // Owners are chosen before the vanilla fill starts and this list drives the overlay, so
        // every column of the chunk sees the same owners; plansForChunk throws on an in-chunk
        // overlap before any noise is filled.
        List<DtcV4CityTerrainPlan> overlaps = terrainPlan == null
                ? List.of() : plansForChunk(terrainPlan, chunk.getPos());
        CompletableFuture<ChunkAccess> vanilla =
                super.fillFromNoise(blender, randomState, structureManager, chunk);
        // Corridor pieces come from the shared cache and are fixed for this chunk before the
        // overlay runs.
        List<DtcV4RoadCorridorContract.Piece> corridorPieces =
                roadCorridorPieces(chunk.getPos().x, chunk.getPos().z);
        // With neither city plans nor corridor pieces the vanilla future is returned untouched,
        // adding no extra stage.
        if (overlaps.isEmpty() && corridorPieces.isEmpty()) {
            return vanilla;
        }
        // Overlays run once the vanilla fill completes: city plans first in plansForChunk order,
        // mandatory before regional, then corridors, which read the heightmaps the city pass
        // re-primed and skip columns any city plan reserves.
        return vanilla.thenApply(finished -> {
            for (DtcV4CityTerrainPlan plan : overlaps) {
                constructEnvironmentChunk(plan, randomState, finished);
            }
            if (!corridorPieces.isEmpty()) {
                constructRoadCorridorChunk(corridorPieces, overlaps, finished);
            }
            return finished;
        });
    }

    /** Levels road corridor columns outside city reservations after the city overlays. */
    void constructRoadCorridorChunk(
            List<DtcV4RoadCorridorContract.Piece> pieces,
            List<DtcV4CityTerrainPlan> cityPlans,
            ChunkAccess chunk
    ) {
        // The writable range is the noise range clamped to the chunk's generation height; a zero
        // or negative height leaves nothing to write.
        NoiseSettings settings = generatorSettings()
                .value()
                .noiseSettings()
                .clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        int minimumY = settings.minY();
        int height = settings.height();
        if (height <= 0) {
            return;
        }
        // Inclusive top Y; addExact throws instead of wrapping for an extreme range. Example: minY
        // -64 and height 384 give maximumY 319.
        int maximumY = Math.addExact(minimumY, height - 1);
        ChunkPos chunkPos = chunk.getPos();
        // Only pieces whose influence reaches this chunk's block bounds are kept, so targetGroundY
        // scans a short list per column; no influencing piece means no work.
        List<DtcV4RoadCorridorContract.Piece> influencing =
                new ArrayList<>(pieces.size());
        for (DtcV4RoadCorridorContract.Piece piece : pieces) {
            if (piece.influencesBox(
                    chunkPos.getMinBlockX(),
                    chunkPos.getMinBlockZ(),
                    chunkPos.getMaxBlockX(),
                    chunkPos.getMaxBlockZ()
            )) {
                influencing.add(piece);
            }
        }
        if (influencing.isEmpty()) {
            return;
        }

        // Sections are acquired from the top index down and released in the opposite order in the
        // finally block, also when a write throws; held lists only sections that were actually
        // acquired.
        List<LevelChunkSection> held = new ArrayList<>();
        try {
            int first = chunk.getSectionIndex(minimumY);
            int last = chunk.getSectionIndex(maximumY);
            for (int index = last; index >= first; index--) {
                LevelChunkSection section = chunk.getSection(index);
                section.acquire();
                held.add(section);
            }
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            // Raised ground is built from the default block of the noise settings.
            BlockState block = generatorSettings().value().defaultBlock();
            boolean changed = false;
            for (int localZ = 0; localZ < 16; localZ++) {
                int blockZ = chunkPos.getMinBlockZ() + localZ;
                for (int localX = 0; localX < 16; localX++) {
                    int blockX = chunkPos.getMinBlockX() + localX;
                    boolean reserved = false;
                    // Columns reserved by any owning city plan keep exactly what the city pass
                    // built.
                    for (DtcV4CityTerrainPlan plan : cityPlans) {
                        if (plan.isReservedColumn(blockX, blockZ)) {
                            reserved = true;
                            break;
                        }
                    }
                    if (reserved) {
                        continue;
                    }
                    // The chunk's height lookup already gives the top ground block.
                    int original = chunk.getHeight(
                            Heightmap.Types.OCEAN_FLOOR_WG,
                            localX,
                            localZ
                    );
                    // An empty result means no corridor piece sets a ground height for this
                    // column.
                    OptionalInt raw = DtcV4RoadCorridorContract.targetGroundY(
                            influencing,
                            blockX,
                            blockZ,
                            original
                    );
                    if (raw.isEmpty()) {
                        continue;
                    }
                    // Clamped so at least the top block of the range stays clear. Example: with
                    // maximumY 319 a raw target of 400 becomes 318, and any raw target below minY
                    // becomes minY.
                    int target = Math.max(
                            minimumY,
                            Math.min(maximumY - 1, raw.getAsInt())
                    );
                    if (target == original) {
                        continue;
                    }
                    changed = true;
                    // Raising fills from just above the old ground up to the target; the old
                    // ground block itself is kept.
                    if (target > original) {
                        for (int y = Math.max(original + 1, minimumY);
                                y <= target;
                                y++) {
                            setPlannedState(
                                    chunk,
                                    cursor.set(blockX, y, blockZ),
                                    localX,
                                    localZ,
                                    block
                            );
                        }
                    } else {
                        // Lowering makes the target solid, then fills downward through blocks that
                        // fail the ocean-floor opacity test until one passes, so the new surface
                        // never sits on a gap.
                        setPlannedState(
                                chunk,
                                cursor.set(blockX, target, blockZ),
                                localX,
                                localZ,
                                block
                        );
                        for (int y = target - 1;
                                y >= minimumY && lacksSupport(
                                chunk.getBlockState(cursor.set(blockX, y, blockZ))
                        );
                                y--) {
                            setPlannedState(chunk, cursor, localX, localZ, block);
                        }
                    }
                    // In both cases everything above the target up to the top of the range becomes
                    // air, which removes terrain when lowering and any non-opaque leftovers when
                    // raising.
                    for (int y = target + 1; y <= maximumY; y++) {
                        setPlannedState(
                                chunk,
                                cursor.set(blockX, y, blockZ),
                                localX,
                                localZ,
                                AIR
                        );
                    }
                }
            }
            // Heightmaps are rebuilt only when some column changed; getOrCreateHeightmapUnprimed
            // makes sure both maps exist before primeHeightmaps recomputes them from the blocks.
            if (changed) {
                EnumSet<Heightmap.Types> heightmaps = EnumSet.of(
                        Heightmap.Types.OCEAN_FLOOR_WG,
                        Heightmap.Types.WORLD_SURFACE_WG
                );
                for (Heightmap.Types type : heightmaps) {
                    chunk.getOrCreateHeightmapUnprimed(type);
                }
                Heightmap.primeHeightmaps(chunk, heightmaps);
            }
        } finally {
            for (LevelChunkSection section : held.reversed()) {
                section.release();
            }
        }
    }

    @Override
    public void applyCarvers(
            WorldGenRegion region,
            long seed,
            RandomState randomState,
            BiomeManager biomeManager,
            StructureManager structureManager,
            ChunkAccess chunk,
            GenerationStep.Carving carvingStep
    ) {
        // Only a ProtoChunk with at least one owning plan or corridor piece takes the masked path;
        // every other chunk carves as the superclass does.
        DtcV4CityTerrainPlan terrainPlan = planForOrdinaryQuery();
        List<DtcV4CityTerrainPlan> plans = terrainPlan == null
                ? List.of() : plansForChunk(terrainPlan, chunk.getPos());
        List<DtcV4RoadCorridorContract.Piece> corridorPieces =
                roadCorridorPieces(chunk.getPos().x, chunk.getPos().z);
        if ((plans.isEmpty() && corridorPieces.isEmpty())
                || !(chunk instanceof ProtoChunk protoChunk)) {
            super.applyCarvers(
                    region,
                    seed,
                    randomState,
                    biomeManager,
                    structureManager,
                    chunk,
                    carvingStep
            );
            return;
        }
        ChunkPos pos = chunk.getPos();
        // One flag per column, indexed localX | (localZ << 4); for localX 3 and localZ 2 the index
        // is 35.
        boolean[] excluded = new boolean[16 * 16];
        boolean any = false;
        for (int localZ = 0; localZ < 16; localZ++) {
            for (int localX = 0; localX < 16; localX++) {
                int blockX = pos.getMinBlockX() + localX;
                int blockZ = pos.getMinBlockZ() + localZ;
                // A column is blocked when any owning plan excludes open breaks there, or when it
                // is a paved corridor column.
                boolean blocked = plans.stream().anyMatch(plan ->
                        plan.excludesOpenBreaks(blockX, blockZ))
                        || (!corridorPieces.isEmpty()
                        && DtcV4RoadCorridorContract.pavedColumn(
                        corridorPieces,
                        blockX,
                        blockZ
                ));
                excluded[localX | (localZ << 4)] = blocked;
                any |= blocked;
            }
        }
        // If no column is blocked, the carving mask is left untouched and the superclass carves
        // normally.
        if (!any) {
            super.applyCarvers(
                    region,
                    seed,
                    randomState,
                    biomeManager,
                    structureManager,
                    chunk,
                    carvingStep
            );
            return;
        }

        // The current additional mask is read through the accessor mixin so it can be combined
        // below and put back afterwards.
        CarvingMask mask = protoChunk.getOrCreateCarvingMask(carvingStep);
        DtcCarvingMaskAccessor accessor = (DtcCarvingMaskAccessor) (Object) mask;
        CarvingMask.Mask original = accessor.dtcBiomes$getAdditionalMask();
        // The combined predicate is true for every Y of a blocked column, on top of whatever the
        // saved mask reports; & 15 folds the coordinates into the 0 to 15 range of the table.
        mask.setAdditionalMask((localX, blockY, localZ) ->
                original.test(localX, blockY, localZ)
                        || excluded[(localX & 15) | ((localZ & 15) << 4)]
        );
        try {
            super.applyCarvers(
                    region,
                    seed,
                    randomState,
                    biomeManager,
                    structureManager,
                    chunk,
                    carvingStep
            );
        } finally {
            // Restored in finally so the per-chunk table does not outlive this carving step, even
            // if carving throws.
            mask.setAdditionalMask(original);
        }
    }

    @Override
    public void createStructures(
            RegistryAccess registries,
            ChunkGeneratorStructureState state,
            StructureManager structureManager,
            ChunkAccess chunk,
            StructureTemplateManager templateManager
    ) {
        // The chunk's owners are computed once; each generated structure box later widens this set
        // through structurePlansForBoxes.
        DtcV4CityTerrainPlan terrainPlan = planForOrdinaryQuery();
        List<DtcV4CityTerrainPlan> plans = terrainPlan == null
                ? List.of() : plansForChunk(terrainPlan, chunk.getPos());
        // Snapshot of the starts present before generation; the exclusion helper compares each
        // start against it so only starts this call created are judged.
        Map<Structure, StructureStart> existingStarts =
                Map.copyOf(chunk.getAllStarts());
        super.createStructures(
                registries,
                state,
                structureManager,
                chunk,
                templateManager
        );
        // No starts at all means there is nothing to judge.
        if (chunk.getAllStarts().isEmpty()) {
            return;
        }
        // Suppression replaces map contents during iteration. The immutable
        // snapshot prevents a replacement from changing iteration.
        List<Map.Entry<Structure, StructureStart>> generatedStarts =
                List.copyOf(chunk.getAllStarts().entrySet());
        for (Map.Entry<Structure, StructureStart> entry : generatedStarts) {
            Structure structure = entry.getKey();
            StructureStart generated = entry.getValue();
            // Null keys or values are skipped instead of failing the whole pass.
            if (structure == null || generated == null) {
                continue;
            }
            if (!DtcV4StructureExclusion.wasInstalledDuringGeneration(
                    existingStarts.get(structure),
                    generated
            )) {
                continue;
            }
            // Invalid starts occupy no ground and are left alone.
            if (generated == StructureStart.INVALID_START || !generated.isValid()) {
                continue;
            }
            List<BoundingBox> generatedBoxes;
            int pieceCount = 0;
            String boundarySource = "actual_pieces";
            // Per-piece boxes are preferred; a null piece or null piece box, or any runtime
            // failure reading pieces, switches this start to its single aggregate box.
            try {
                List<? extends StructurePiece> pieces = generated.getPieces();
                pieceCount = pieces.size();
                List<BoundingBox> collected = new ArrayList<>(pieces.size());
                for (StructurePiece piece : pieces) {
                    if (piece == null || piece.getBoundingBox() == null) {
                        throw new IllegalStateException(
                                "structure start contains a null piece"
                        );
                    }
                    collected.add(piece.getBoundingBox());
                }
                generatedBoxes = List.copyOf(collected);
            } catch (RuntimeException ignored) {
                // Falls back to the aggregate box when the piece list cannot
                // be read.
                boundarySource = "aggregate_fallback";
                // When the aggregate box is null as well, the box list is empty and the start
                // cannot be suppressed.
                BoundingBox aggregate = generated.getBoundingBox();
                generatedBoxes = aggregate == null
                        ? List.of() : List.of(aggregate);
            }
            // Collects the mandatory plan, the chunk's owners and the regional plans found along
            // each box, so a structure reaching into a city outside this chunk is still checked.
            List<DtcV4CityTerrainPlan> localPlans = structurePlansForBoxes(
                    terrainPlan,
                    plans,
                    generatedBoxes
            );
            List<BoundingBox> checkedBoxes = generatedBoxes;
            // City reservations are checked first; only when none is hit and a corridor provider
            // is bound are paved corridor bands consulted, and the logged scope names which test
            // matched.
            boolean reserved = !checkedBoxes.isEmpty() && localPlans.stream().anyMatch(plan ->
                    DtcV4StructureExclusion.intersectsReservedArea(plan, checkedBoxes));
            String reservationScope = "exact_city_reservation";
            if (!reserved && roadCorridorProvider != null && !generatedBoxes.isEmpty()) {
                reserved = roadCorridorTouches(generatedBoxes);
                reservationScope = "road_corridor_paved_band";
            }
            if (reserved) {
                // The whole start is replaced, not trimmed, so no piece of it is placed.
                chunk.setStartForStructure(structure, StructureStart.INVALID_START);
                // The structure's key is looked up only for the log line; a missing registry or
                // key logs <unregistered>.
                ResourceLocation id = registries.registry(Registries.STRUCTURE)
                        .map(registry -> registry.getKey(structure))
                        .orElse(null);
                LOGGER.info(
                        "DTC_BIOMES_V4_FOREIGN_STRUCTURE_SUPPRESSED chunk={},{} "
                                + "structure={} pieces_examined={} geometry_source={} "
                                + "replacement=INVALID_START whole_start=true "
                                + "before_references_noise_features=true scope={} "
                                + "terrain_halo_used=false",
                        chunk.getPos().x,
                        chunk.getPos().z,
                        id == null ? "<unregistered>" : id,
                        pieceCount,
                        boundarySource,
                        reservationScope
                );
            }
        }
    }

    /**
     * Walks every chunk each box covers and asks whether the paved band of that chunk's corridor
     * pieces touches the part of the box inside that chunk.
     */
    private boolean roadCorridorTouches(List<BoundingBox> generatedBoxes) {
        // Caps chunk lookups across all boxes at 256; the 257th lookup returns false, so a
        // structure spanning more chunks than that counts as not touching any corridor beyond what
        // was already checked.
        int chunkLoadBudget = 256;
        for (BoundingBox box : generatedBoxes) {
            int minChunkX = Math.floorDiv(box.minX(), 16);
            int maxChunkX = Math.floorDiv(box.maxX(), 16);
            int minChunkZ = Math.floorDiv(box.minZ(), 16);
            int maxChunkZ = Math.floorDiv(box.maxZ(), 16);
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    if (--chunkLoadBudget < 0) {
                        return false;
                    }
                    List<DtcV4RoadCorridorContract.Piece> pieces =
                            roadCorridorPieces(chunkX, chunkZ);
                    if (pieces.isEmpty()) {
                        continue;
                    }
                    // Clips the box to the current chunk; example: a box with X 10..40 gives
                    // 16..31 in chunk 1 and 32..40 in chunk 2.
                    int overlapMinX = Math.max(box.minX(), chunkX << 4);
                    int overlapMaxX = Math.min(box.maxX(), (chunkX << 4) + 15);
                    int overlapMinZ = Math.max(box.minZ(), chunkZ << 4);
                    int overlapMaxZ = Math.min(box.maxZ(), (chunkZ << 4) + 15);
                    if (DtcV4RoadCorridorContract.pavedBandTouchesBox(
                            pieces,
                            overlapMinX,
                            overlapMinZ,
                            overlapMaxX,
                            overlapMaxZ
                    )) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Synchronized and idempotent: the same seed returns at once and a different seed throws. The
     * first call checks sea level, binds the biome source and only then publishes the binding, so
     * a failure leaves nothing bound.
     */
    synchronized void bindSeed(long worldSeed) {
        SeedBinding existing = seedBinding;
        if (existing != null) {
            requireSameSeed(existing.worldSeed(), worldSeed);
            return;
        }
        // Every world height is relative to this generator datum. Reject a
        // settings drift before the seed becomes planning authority.
        if (generatorSettings().value().seaLevel() != 63) {
            throw new IllegalArgumentException(
                    "V4 noise settings must use sea level 63"
            );
        }
        biomeSource.bindSeed(worldSeed);
        seedBinding = new SeedBinding(worldSeed);
    }

    /**
     * Throws when called before bindSeed; used wherever the seed feeds a terrain formula or a
     * plan's seed check.
     */
    private SeedBinding requireSeedBinding() {
        SeedBinding binding = seedBinding;
        if (binding == null) {
            throw new IllegalStateException("V4 generator seed is not bound");
        }
        return binding;
    }

    /**
     * Returns null when no plan is bound and none is required, which callers treat as plain noise
     * terrain; a required but missing plan throws.
     */
    private DtcV4CityTerrainPlan planForOrdinaryQuery() {
        DtcV4CityTerrainPlan plan = cityPlan;
        if (requiresCityPlan && plan == null) {
            throw new IllegalStateException(
                    "dtc_overworld_v4 requires a Cities plan; use naturalTerrain() while planning"
            );
        }
        return plan;
    }

    /**
     * Planned views always need the mandatory plan, whether or not requiresCityPlan is set.
     */
    private DtcV4CityTerrainPlan requirePlanForPlannedQuery() {
        DtcV4CityTerrainPlan plan = cityPlan;
        if (plan == null) {
            throw new IllegalStateException(
                    "planned terrain is unavailable before Cities plan binding"
            );
        }
        return plan;
    }

    /**
     * Returns the regional plan influencing the block, otherwise the
     * mandatory plan; an overlap of both fails loudly.
     */
    private DtcV4CityTerrainPlan planForBlock(
            DtcV4CityTerrainPlan mandatoryPlan,
            int blockX,
            int blockZ
    ) {
        boolean mandatory = mandatoryPlan.influencesEnvironment(blockX, blockZ);
        // Regional plans are cached per chunk, so the block is mapped to its chunk with floorDiv;
        // block X -1 falls in chunk -1, not chunk 0.
        Optional<DtcV4CityTerrainPlan> regional = regionalPlanForChunk(
                Math.floorDiv(blockX, 16),
                Math.floorDiv(blockZ, 16)
        );
        boolean regionalInfluence = regional
                .filter(plan -> plan.influencesEnvironment(blockX, blockZ))
                .isPresent();
        if (regionalInfluence) {
            if (mandatory) {
                throw new IllegalStateException(
                        "Mandatory and regional V4 city terrain overlap at "
                                + blockX + "," + blockZ
                );
            }
            return regional.orElseThrow();
        }
        return mandatoryPlan;
    }

    /** Returns deterministic non-overlapping owners for construction. */
    private List<DtcV4CityTerrainPlan> plansForChunk(
            DtcV4CityTerrainPlan mandatoryPlan,
            ChunkPos position
    ) {
        // At most two owners: the mandatory plan when its influence box meets the chunk, then the
        // chunk's regional plan; this order decides which overlay runs first.
        ArrayList<DtcV4CityTerrainPlan> plans = new ArrayList<>(2);
        if (mandatoryPlan.intersectsEnvironmentInfluence(
                position.getMinBlockX(),
                position.getMinBlockZ(),
                position.getMaxBlockX(),
                position.getMaxBlockZ()
        )) {
            plans.add(mandatoryPlan);
        }
        Optional<DtcV4CityTerrainPlan> regional = regionalPlanForChunk(
                position.x,
                position.z
        );
        if (regional.isPresent()) {
            DtcV4CityTerrainPlan regionalPlan = regional.orElseThrow();
            // Overlap is tested column by column inside this chunk only; it throws when any single
            // column is influenced by both plans.
            if (plans.stream().anyMatch(candidate ->
                    overlapsInfluenceInsideChunk(
                            candidate,
                            regionalPlan,
                            position
                    )
            )) {
                throw new IllegalStateException(
                        "Mandatory and regional V4 city terrain overlap in chunk "
                                + position.x + "," + position.z
                );
            }
            plans.add(regionalPlan);
        }
        return List.copyOf(plans);
    }

    private Optional<DtcV4CityTerrainPlan> regionalPlanForChunk(
            int chunkX,
            int chunkZ
    ) {
        RegionalCityPlanProvider provider = regionalCityPlanProvider;
        if (provider == null) {
            return Optional.empty();
        }
        // Key packs chunk X into the high and chunk Z into the low 32 bits.
        long key = packChunk(chunkX, chunkZ);
        CompletableFuture<Optional<DtcV4CityTerrainPlan>> future;
        boolean computeHere = false;
        // The lock covers only the map; the first caller for a key installs an empty future and is
        // then the one that completes it.
        synchronized (regionalPlansByChunk) {
            future = regionalPlansByChunk.get(key);
            if (future == null) {
                future = new CompletableFuture<>();
                regionalPlansByChunk.put(key, future);
                computeHere = true;
                // Trimming right after an insert keeps the map bounded; pending futures, including
                // the one just added, are never evicted.
                trimCompletedRegionalPlans();
            }
        }
        if (computeHere) {
            // The first caller resolves the plan; concurrent callers wait on
            // the same future.
            try {
                // Resolution runs outside the lock, so different chunks resolve in parallel while
                // callers of this key wait on the future.
                future.complete(resolveRegionalPlanForChunk(provider, chunkX, chunkZ));
            } catch (Throwable throwable) {
                // A failure completes the future exceptionally for every waiter, then removes the
                // entry so a later call retries instead of reading the cached failure; remove(key,
                // future) leaves a newer entry for the key alone.
                future.completeExceptionally(throwable);
                synchronized (regionalPlansByChunk) {
                    regionalPlansByChunk.remove(key, future);
                }
            }
        }
        try {
            // join wraps failures in CompletionException; the catch below rethrows an unchecked
            // cause or Error as is, so callers see the provider's own exception type.
            Optional<DtcV4CityTerrainPlan> resolved = future.join();
            synchronized (regionalPlansByChunk) {
                // Trimmed again here because entries that were still pending at insert time may
                // have finished since.
                trimCompletedRegionalPlans();
            }
            return resolved;
        } catch (CompletionException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (exception.getCause() instanceof Error error) {
                throw error;
            }
            // A checked cause cannot be rethrown directly, so the CompletionException itself
            // propagates.
            throw exception;
        }
    }

    /** Returns an already resolved regional owner without blocking; empty if not yet resolved. */
    private Optional<Optional<DtcV4CityTerrainPlan>> preparedRegionalPlanForChunk(
            int chunkX,
            int chunkZ
    ) {
        // Reads the cache without inserting or waiting; with no provider or no finished entry the
        // outer Optional is empty.
        RegionalCityPlanProvider provider = regionalCityPlanProvider;
        if (provider == null) {
            return Optional.empty();
        }
        CompletableFuture<Optional<DtcV4CityTerrainPlan>> future;
        synchronized (regionalPlansByChunk) {
            future = regionalPlansByChunk.get(packChunk(chunkX, chunkZ));
        }
        if (future == null || !future.isDone()) {
            return Optional.empty();
        }
        return Optional.of(future.join());
    }

    private Optional<DtcV4CityTerrainPlan> resolveRegionalPlanForChunk(
            RegionalCityPlanProvider provider,
            int chunkX,
            int chunkZ
    ) {
        // A null provider result throws; an empty Optional is a valid no-city answer and is cached
        // the same way as a plan.
        Optional<DtcV4CityTerrainPlan> optional = Objects.requireNonNull(
                provider.planForChunk(chunkX, chunkZ),
                "regional city provider result"
        );
        optional.ifPresent(plan -> {
            // A present plan must share the bound seed and its influence must reach the requested
            // chunk; example: chunk (2, -1) covers blocks X 32..47 and Z -16..-1. multiplyExact
            // and addExact throw when those bounds leave the int range.
            requireSameSeed(requireSeedBinding().worldSeed(), plan.worldSeed());
            int minX = Math.multiplyExact(chunkX, 16);
            int minZ = Math.multiplyExact(chunkZ, 16);
            if (!plan.intersectsEnvironmentInfluence(
                    minX,
                    minZ,
                    Math.addExact(minX, 15),
                    Math.addExact(minZ, 15)
            )) {
                throw new IllegalArgumentException(
                        "Regional city provider returned a plan outside requested chunk "
                                + chunkX + "," + chunkZ
                );
            }
        });
        return optional;
    }

    /**
     * Walks the map in access order and removes the first finished entry until the size fits, so
     * the least recently read finished plan goes first; when only pending entries remain above the
     * limit, the map stays larger.
     */
    private void trimCompletedRegionalPlans() {
        while (regionalPlansByChunk.size() > MAX_CACHED_REGIONAL_CHUNKS) {
            Long evicted = null;
            for (Map.Entry<Long, CompletableFuture<Optional<DtcV4CityTerrainPlan>>>
                    entry : regionalPlansByChunk.entrySet()) {
                if (entry.getValue().isDone()) {
                    evicted = entry.getKey();
                    break;
                }
            }
            if (evicted == null) {
                // Only completed futures are evicted; pending ones still have
                // waiting callers.
                return;
            }
            regionalPlansByChunk.remove(evicted);
        }
    }

    private List<DtcV4CityTerrainPlan> regionalPlansIntersecting(
            int minX,
            int minZ,
            int maxX,
            int maxZ
    ) {
        // Wraps the provider's intersection query and validates every answer: at most
        // MAX_PLANS_PER_QUERY plans, no null, the bound seed, no repeated instance and influence
        // inside the requested bounds; any violation throws.
        RegionalCityPlanProvider provider = regionalCityPlanProvider;
        if (provider == null) {
            return List.of();
        }
        // Copied first so the checks below and the returned list see the same elements, even if
        // the provider later changes its own list.
        List<DtcV4CityTerrainPlan> plans = List.copyOf(Objects.requireNonNull(
                provider.plansIntersecting(minX, minZ, maxX, maxZ),
                "regional city provider intersection result"
        ));
        if (plans.size() > RegionalCityPlanProvider.MAX_PLANS_PER_QUERY) {
            throw new IllegalArgumentException(
                    "Regional city provider exceeded its bounded result count"
            );
        }
        // Identity decides duplicates: two equal but distinct plan objects pass, one object listed
        // twice fails.
        IdentityHashMap<DtcV4CityTerrainPlan, Boolean> seen =
                new IdentityHashMap<>();
        for (DtcV4CityTerrainPlan plan : plans) {
            Objects.requireNonNull(plan, "regional city plan");
            requireSameSeed(requireSeedBinding().worldSeed(), plan.worldSeed());
            if (seen.put(plan, Boolean.TRUE) != null) {
                throw new IllegalArgumentException(
                        "Regional city provider repeated one plan instance"
                );
            }
            if (!plan.intersectsEnvironmentInfluence(minX, minZ, maxX, maxZ)) {
                throw new IllegalArgumentException(
                        "Regional city provider returned a plan outside requested bounds"
                );
            }
        }
        return plans;
    }

    /**
     * Returns the distinct city plans needed by one structure-list pass.
     *
     * <p>Regional plans are looked up per chunk tile of each box; boxes that
     * need more tiles than allowed are skipped with a warning.
     */
    private List<DtcV4CityTerrainPlan> structurePlansForBoxes(
            DtcV4CityTerrainPlan mandatoryPlan,
            List<DtcV4CityTerrainPlan> chunkPlans,
            List<BoundingBox> boxes
    ) {
        IdentityHashMap<DtcV4CityTerrainPlan, Boolean> seen =
                new IdentityHashMap<>();
        ArrayList<DtcV4CityTerrainPlan> result = new ArrayList<>();
        // Result order is the mandatory plan, then the chunk's owners, then regional plans box by
        // box and tile by tile; the identity map keeps each plan once.
        if (mandatoryPlan != null) {
            seen.put(mandatoryPlan, Boolean.TRUE);
            result.add(mandatoryPlan);
        }
        for (DtcV4CityTerrainPlan plan : chunkPlans) {
            if (seen.put(plan, Boolean.TRUE) == null) {
                result.add(plan);
            }
        }
        for (BoundingBox box : boxes) {
            List<RegionalQueryBounds> tiles = regionalStructureQueryTiles(box);
            // An oversize box still gets the mandatory and chunk-owner plans collected above; only
            // its regional lookup is skipped.
            if (tiles.isEmpty()) {
                LOGGER.warn(
                        "DTC_BIOMES_V4_REGIONAL_STRUCTURE_LOOKUP_SKIPPED "
                                + "bounds=({},{})..({},{}) reason=oversize "
                                + "maximum_tiles={} action=retain_unless_preselected",
                        box.minX(),
                        box.minZ(),
                        box.maxX(),
                        box.maxZ(),
                        MAX_STRUCTURE_QUERY_TILES
                );
                continue;
            }
            for (RegionalQueryBounds tile : tiles) {
                for (DtcV4CityTerrainPlan plan : regionalPlansIntersecting(
                        tile.minBlockX(),
                        tile.minBlockZ(),
                        tile.maxBlockX(),
                        tile.maxBlockZ()
                )) {
                    if (seen.put(plan, Boolean.TRUE) == null) {
                        result.add(plan);
                    }
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Splits the box's chunk range into tiles of at most 64 by 64 chunks, each clipped to the box,
     * and returns an empty list for more than four tiles. Example: X 0..1100 and Z 0..15 cover
     * chunks 0..68 by 0..0, giving floorDiv(68, 64) + 1 = 2 tiles across and 1 deep, so tiles X
     * 0..1023 and 1024..1100.
     */
    static List<RegionalQueryBounds> regionalStructureQueryTiles(
            BoundingBox box
    ) {
        Objects.requireNonNull(box, "structure box");
        int minChunkX = Math.floorDiv(box.minX(), 16);
        int minChunkZ = Math.floorDiv(box.minZ(), 16);
        int maxChunkX = Math.floorDiv(box.maxX(), 16);
        int maxChunkZ = Math.floorDiv(box.maxZ(), 16);
        // Counts use long so a box spanning the whole int range cannot overflow the width
        // arithmetic.
        long chunkWidth = (long) maxChunkX - minChunkX + 1L;
        long chunkDepth = (long) maxChunkZ - minChunkZ + 1L;
        long tileWidth = Math.floorDiv(
                chunkWidth - 1L,
                STRUCTURE_QUERY_TILE_CHUNKS
        ) + 1L;
        long tileDepth = Math.floorDiv(
                chunkDepth - 1L,
                STRUCTURE_QUERY_TILE_CHUNKS
        ) + 1L;
        // multiplyExact guards the tile product; example: a box 300 chunks wide needs
        // floorDiv(299, 64) + 1 = 5 tiles, above the limit of 4, so it is rejected.
        if (Math.multiplyExact(tileWidth, tileDepth)
                > MAX_STRUCTURE_QUERY_TILES) {
            return List.of();
        }
        ArrayList<RegionalQueryBounds> tiles =
                new ArrayList<>(Math.toIntExact(tileWidth * tileDepth));
        for (long tileZ = 0L; tileZ < tileDepth; tileZ++) {
            int firstTileChunkZ = Math.toIntExact(
                    minChunkZ + tileZ * STRUCTURE_QUERY_TILE_CHUNKS
            );
            // The last tile in each direction ends at the box's last chunk, and its block bounds
            // are then clipped to the box itself.
            int lastTileChunkZ = (int) Math.min(
                    maxChunkZ,
                    (long) firstTileChunkZ
                            + STRUCTURE_QUERY_TILE_CHUNKS - 1L
            );
            int tileMinZ = Math.max(
                    box.minZ(),
                    Math.multiplyExact(firstTileChunkZ, 16)
            );
            int tileMaxZ = Math.min(
                    box.maxZ(),
                    Math.addExact(Math.multiplyExact(lastTileChunkZ, 16), 15)
            );
            for (long tileX = 0L; tileX < tileWidth; tileX++) {
                int firstTileChunkX = Math.toIntExact(
                        minChunkX + tileX * STRUCTURE_QUERY_TILE_CHUNKS
                );
                int lastTileChunkX = (int) Math.min(
                        maxChunkX,
                        (long) firstTileChunkX
                                + STRUCTURE_QUERY_TILE_CHUNKS - 1L
                );
                int tileMinX = Math.max(
                        box.minX(),
                        Math.multiplyExact(firstTileChunkX, 16)
                );
                int tileMaxX = Math.min(
                        box.maxX(),
                        Math.addExact(
                                Math.multiplyExact(lastTileChunkX, 16),
                                15
                        )
                );
                tiles.add(new RegionalQueryBounds(
                        tileMinX,
                        tileMinZ,
                        tileMaxX,
                        tileMaxZ
                ));
            }
        }
        return List.copyOf(tiles);
    }

    /**
     * Tests all 256 columns of the chunk and answers true at the first column both plans
     * influence.
     */
    private static boolean overlapsInfluenceInsideChunk(
            DtcV4CityTerrainPlan first,
            DtcV4CityTerrainPlan second,
            ChunkPos position
    ) {
        for (int z = position.getMinBlockZ(); z <= position.getMaxBlockZ(); z++) {
            for (int x = position.getMinBlockX(); x <= position.getMaxBlockX(); x++) {
                if (first.influencesEnvironment(x, z)
                        && second.influencesEnvironment(x, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The low 32 bits of the shifted X are zero, so XOR gives the same key as the OR used for
     * block keys; example: chunk (1, -1) packs to 0x1_FFFF_FFFF.
     */
    private static long packChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xffff_ffffL);
    }

    /**
     * Plain noise heightmap query of the superclass, never touched by any plan.
     */
    private int naturalBaseHeight(
            int x,
            int z,
            Heightmap.Types heightmap,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        return super.getBaseHeight(x, z, heightmap, level, randomState);
    }

    /** Estimates natural ground from the depth density function without sampling a column. */
    int estimatedNaturalGroundY(
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // Maps the depth value d to 128 + 128 * (d - 1), rounded; d 1.0 gives 128, d 0.5 gives 64
        // and d 0 gives 0. The density function is evaluated once, at Y 0.
        long depth = Math.round(128.0D + 128.0D * (
                randomState.router().depth().compute(
                        new DensityFunction.SinglePointContext(x, 0, z)
                ) - 1.0D
        ));
        // Clamped between the minimum build height and two below the maximum build height; with
        // build heights -64 and 320 the range is -64..318.
        long clamped = Math.max(
                level.getMinBuildHeight(),
                Math.min(level.getMaxBuildHeight() - 1 - 1, depth)
        );
        return (int) clamped;
    }

    private NoiseColumn naturalBaseColumn(
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        return super.getBaseColumn(x, z, level, randomState);
    }

    private Map<Long, DtcV4NaturalTerrain.ColumnSample> naturalColumnBatch(
            int anchorX,
            int anchorZ,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // Needs a cell width of 1 to 16 and a vertical range made of whole cells; any other layout
        // returns the anchor's exact column alone.
        NoiseGeneratorSettings generatorSettings = generatorSettings().value();
        NoiseSettings settings = generatorSettings.noiseSettings()
                .clampToHeightAccessor(level);
        int horizontalCellBlocks = settings.getCellWidth();
        int verticalCellBlocks = settings.getCellHeight();
        // Batch only for cell layouts whose vertical range is cell-aligned;
        // anything else falls back to one exact column.
        if (horizontalCellBlocks <= 0
                || horizontalCellBlocks > 16
                || verticalCellBlocks <= 0
                || settings.height() <= 0
                || Math.floorMod(settings.minY(), verticalCellBlocks) != 0
                || Math.floorMod(settings.height(), verticalCellBlocks) != 0) {
            return singleNaturalColumnBatch(
                    anchorX,
                    anchorZ,
                    level,
                    randomState
            );
        }

        // The batch covers the one interpolation cell that contains the anchor; with cell width 4,
        // an anchor at X -3, Z 10 gives a cell starting at X -4, Z 8 and sixteen columns.
        long lowerAlignedLong =
                (long) Math.floorDiv(anchorX, horizontalCellBlocks)
                        * horizontalCellBlocks;
        long lowerZAlignedLong =
                (long) Math.floorDiv(anchorZ, horizontalCellBlocks)
                        * horizontalCellBlocks;
        // Long arithmetic catches cells whose far edge would pass Integer.MAX_VALUE or whose start
        // lies below Integer.MIN_VALUE; those fall back to one column too.
        if (lowerAlignedLong < Integer.MIN_VALUE
                || lowerZAlignedLong < Integer.MIN_VALUE
                || lowerAlignedLong + horizontalCellBlocks - 1L
                > Integer.MAX_VALUE
                || lowerZAlignedLong + horizontalCellBlocks - 1L
                > Integer.MAX_VALUE) {
            return singleNaturalColumnBatch(
                    anchorX,
                    anchorZ,
                    level,
                    randomState
            );
        }
        int lowerAlignedX = (int) lowerAlignedLong;
        int lowerAlignedZ = (int) lowerZAlignedLong;
        // One state array per column, indexed subX * width + subZ, each holding the full height
        // counted from minY.
        BlockState[][] columns =
                new BlockState[horizontalCellBlocks * horizontalCellBlocks][
                        settings.height()
                ];
        // A single-cell noise chunk anchored at the aligned corner, built through
        // DtcDensityMapMemo.construct.
        NaturalColumnNoiseChunk chunk = DtcDensityMapMemo.construct(
                () -> new NaturalColumnNoiseChunk(
                        randomState,
                        lowerAlignedX,
                        lowerAlignedZ,
                        settings,
                        generatorSettings,
                        nativeFluidPicker(generatorSettings)
                )
        );
        // Cell indexes in Y; with minY -64 and cell height 8, minimumCellY is -8 and a 384-block
        // range has 48 cells.
        int minimumCellY = Math.floorDiv(settings.minY(), verticalCellBlocks);
        int cellHeight = Math.floorDiv(settings.height(), verticalCellBlocks);
        // initializeForFirstCellX and advanceCellX(0) prepare the only X cell; stopInterpolation
        // in finally runs even if sampling throws.
        chunk.initializeForFirstCellX();
        try {
            chunk.advanceCellX(0);
            // Walks cells from the top down and, inside each cell, sub-Ys from highest to lowest.
            for (int relativeCellY = cellHeight - 1;
                 relativeCellY >= 0;
                 relativeCellY--) {
                chunk.selectCellYZ(relativeCellY, 0);
                for (int subY = verticalCellBlocks - 1; subY >= 0; subY--) {
                    // realY is the world Y and columnY the index counted from minY. Example:
                    // minimumCellY -8, cell 47, subY 7 and cell height 8 give realY 319 and
                    // columnY 383.
                    int realY = (minimumCellY + relativeCellY)
                            * verticalCellBlocks + subY;
                    int columnY = relativeCellY * verticalCellBlocks + subY;
                    for (int subX = 0; subX < horizontalCellBlocks; subX++) {
                        for (int subZ = 0; subZ < horizontalCellBlocks; subZ++) {
                            double verticalAlpha =
                                    (double) subY / verticalCellBlocks;
                            chunk.updateForY(realY, verticalAlpha);
                            chunk.updateForX(
                                    lowerAlignedX + subX,
                                    (double) subX / horizontalCellBlocks
                            );
                            chunk.updateForZ(
                                    lowerAlignedZ + subZ,
                                    (double) subZ / horizontalCellBlocks
                            );
                            // A null interpolated state is replaced by the settings' default
                            // block.
                            BlockState state = chunk.interpolatedState();
                            columns[subX * horizontalCellBlocks + subZ]
                                    [columnY] = state == null
                                    ? generatorSettings.defaultBlock()
                                    : state;
                        }
                    }
                }
            }
        } finally {
            chunk.stopInterpolation();
        }

        // Each column becomes a ColumnSample keyed by packed block X and Z; the final copy makes
        // the map immutable.
        Map<Long, DtcV4NaturalTerrain.ColumnSample> result = new LinkedHashMap<>();
        for (int sliceX = 0; sliceX < horizontalCellBlocks; sliceX++) {
            for (int sliceZ = 0; sliceZ < horizontalCellBlocks; sliceZ++) {
                int x = lowerAlignedX + sliceX;
                int z = lowerAlignedZ + sliceZ;
                long key = ((long) x << 32) | (z & 0xffff_ffffL);
                result.put(
                        key,
                        naturalColumnSample(
                                new NoiseColumn(
                                        settings.minY(),
                                        columns[
                                                sliceX * horizontalCellBlocks
                                                        + sliceZ
                                                ]
                                ),
                                level
                        )
                );
            }
        }
        return Map.copyOf(result);
    }

    private Map<Long, DtcV4NaturalTerrain.ColumnSample> singleNaturalColumnBatch(
            int anchorX,
            int anchorZ,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // One-entry fallback for the anchor column, under the same packed key format as the batch.
        long key = ((long) anchorX << 32) | (anchorZ & 0xffff_ffffL);
        NoiseColumn base = naturalBaseColumn(
                anchorX,
                anchorZ,
                level,
                randomState
        );
        DtcV4NaturalTerrain.ColumnSample sample = naturalColumnSample(base, level);
        return Map.of(key, sample);
    }

    private DtcV4NaturalTerrain.SurfaceSample naturalSurface(
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // Tries the early-stopping scan at the default split; when the layout cannot be scanned, a
        // full column is sampled instead and only its surface part returned.
        NaturalSurfaceAccumulator scanner = new NaturalSurfaceAccumulator();
        if (!scanNaturalSurface(x, z, level, randomState, scanner)) {
            return naturalColumnSample(
                    naturalBaseColumn(x, z, level, randomState),
                    level
            ).surface();
        }
        // Any height the scan never found is reported at the minimum build height.
        return scanner.finish(level.getMinBuildHeight());
    }

    private boolean scanNaturalSurface(
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState,
            SurfaceAccumulator scanner
    ) {
        return scanNaturalSurface(
                x,
                z,
                level,
                randomState,
                scanner,
                SPARSE_SURFACE_SPLIT_Y
        );
    }

    /**
     * Package-level variant with a caller-chosen split; it returns null instead of falling back
     * when the column cannot be scanned.
     */
    DtcV4NaturalTerrain.SurfaceSample naturalSurfaceWithSplit(
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState,
            int splitY
    ) {
        NaturalSurfaceAccumulator scanner = new NaturalSurfaceAccumulator();
        if (!scanNaturalSurface(x, z, level, randomState, scanner, splitY)) {
            return null;
        }
        return scanner.finish(level.getMinBuildHeight());
    }

    private boolean scanNaturalSurface(
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState,
            SurfaceAccumulator scanner,
            int splitY
    ) {
        // Returns false only when the column cannot be scanned at all; otherwise it returns true,
        // even when the scan ran out of column before the scanner completed.
        NoiseGeneratorSettings generatorSettings = generatorSettings().value();
        NoiseSettings settings = generatorSettings.noiseSettings()
                .clampToHeightAccessor(level);
        if (!canScanNaturalSurface(x, z, settings)) {
            return false;
        }
        // With a usable split the upper slab is scanned first, so a surface found above the split
        // never samples the lower slab.
        NoiseSettings upperSettings = verticalSlab(settings, splitY, true);
        // No usable split: the whole clamped range is scanned in one pass.
        if (upperSettings == null) {
            scanNaturalSurfaceSlab(
                    x,
                    z,
                    randomState,
                    generatorSettings,
                    settings,
                    scanner
            );
            return true;
        }
        if (!scanNaturalSurfaceSlab(
                x,
                z,
                randomState,
                generatorSettings,
                upperSettings,
                scanner
        )) {
            // The upper slab did not complete the scan; continue in the
            // lower slab with the same accumulator.
            NoiseSettings lowerSettings =
                    verticalSlab(settings, splitY, false);
            scanNaturalSurfaceSlab(
                    x,
                    z,
                    randomState,
                    generatorSettings,
                    lowerSettings,
                    scanner
            );
        }
        return true;
    }

    private boolean scanNaturalSurfaceSlab(
            int x,
            int z,
            RandomState randomState,
            NoiseGeneratorSettings generatorSettings,
            NoiseSettings settings,
            SurfaceAccumulator scanner
    ) {
        // Samples one column through a single-cell noise chunk from the top down, feeding each
        // state to the scanner; returns true once the scanner completes and false when the slab
        // runs out first.
        int horizontalCellBlocks = settings.getCellWidth();
        int verticalCellBlocks = settings.getCellHeight();
        long lowerX =
                (long) Math.floorDiv(x, horizontalCellBlocks)
                        * horizontalCellBlocks;
        long lowerZ =
                (long) Math.floorDiv(z, horizontalCellBlocks)
                        * horizontalCellBlocks;
        NaturalColumnNoiseChunk chunk = DtcDensityMapMemo.construct(
                () -> new NaturalColumnNoiseChunk(
                        randomState,
                        (int) lowerX,
                        (int) lowerZ,
                        settings,
                        generatorSettings,
                        nativeFluidPicker(generatorSettings)
                )
        );
        int minimumCellY = Math.floorDiv(settings.minY(), verticalCellBlocks);
        int cellHeight = Math.floorDiv(settings.height(), verticalCellBlocks);
        // Interpolation fractions of the column inside its cell; with cell width 4, X -3 lies at
        // floorMod(-3, 4) = 1, giving 0.25.
        double horizontalAlpha =
                (double) Math.floorMod(x, horizontalCellBlocks)
                        / horizontalCellBlocks;
        double zAlpha =
                (double) Math.floorMod(z, horizontalCellBlocks)
                        / horizontalCellBlocks;
        chunk.initializeForFirstCellX();
        try {
            chunk.advanceCellX(0);
            for (int relativeCellY = cellHeight - 1;
                 relativeCellY >= 0;
                 relativeCellY--) {
                chunk.selectCellYZ(relativeCellY, 0);
                for (int subY = verticalCellBlocks - 1; subY >= 0; subY--) {
                    int realY = (minimumCellY + relativeCellY)
                            * verticalCellBlocks + subY;
                    double verticalAlpha =
                            (double) subY / verticalCellBlocks;
                    chunk.updateForY(realY, verticalAlpha);
                    chunk.updateForX(x, horizontalAlpha);
                    chunk.updateForZ(z, zAlpha);
                    BlockState state = chunk.interpolatedState();
                    scanner.accept(
                            realY,
                            state == null
                                    ? generatorSettings.defaultBlock()
                                    : state
                    );
                    // Stops as soon as the scanner completes, which skips all lower cells of this
                    // slab.
                    if (scanner.complete()) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            chunk.stopInterpolation();
        }
    }

    static NoiseSettings verticalSlab(
            NoiseSettings settings,
            int splitY,
            boolean upper
    ) {
        // Returns the part of the range above or below splitY, or null when the split lies outside
        // the range, when splitY, minY or the top Y is not a multiple of 16, or when splitY is not
        // a multiple of the cell height. Example: minY -64, height 384 and split 48 give an upper
        // slab 48..319 of height 272 and a lower slab -64..47 of height 112.
        int maxY = settings.minY() + settings.height();
        if (splitY <= settings.minY()
                || splitY >= maxY
                || Math.floorMod(splitY, 16) != 0
                || Math.floorMod(splitY, settings.getCellHeight()) != 0
                || Math.floorMod(settings.minY(), 16) != 0
                || Math.floorMod(maxY, 16) != 0) {
            return null;
        }
        return upper
                ? NoiseSettings.create(
                splitY,
                maxY - splitY,
                settings.noiseSizeHorizontal(),
                settings.noiseSizeVertical()
        )
                : NoiseSettings.create(
                settings.minY(),
                splitY - settings.minY(),
                settings.noiseSizeHorizontal(),
                settings.noiseSizeVertical()
        );
    }

    /**
     * Same layout checks as naturalColumnBatch, plus a check that the cell containing the column
     * has corners inside the int range; callers fall back to a full column when this is false.
     */
    private static boolean canScanNaturalSurface(
            int x,
            int z,
            NoiseSettings settings
    ) {
        int horizontalCellBlocks = settings.getCellWidth();
        int verticalCellBlocks = settings.getCellHeight();
        if (horizontalCellBlocks <= 0
                || horizontalCellBlocks > 16
                || verticalCellBlocks <= 0
                || settings.height() <= 0
                || Math.floorMod(settings.minY(), verticalCellBlocks) != 0
                || Math.floorMod(settings.height(), verticalCellBlocks) != 0) {
            return false;
        }
        long lowerX =
                (long) Math.floorDiv(x, horizontalCellBlocks)
                        * horizontalCellBlocks;
        long lowerZ =
                (long) Math.floorDiv(z, horizontalCellBlocks)
                        * horizontalCellBlocks;
        return lowerX >= Integer.MIN_VALUE
                && lowerZ >= Integer.MIN_VALUE
                && lowerX + horizontalCellBlocks - 1L <= Integer.MAX_VALUE
                && lowerZ + horizontalCellBlocks - 1L <= Integer.MAX_VALUE;
    }

    private Map<Long, DtcV4NaturalTerrain.SurfaceSample> naturalSurfaceBatch(
            int anchorX,
            int anchorZ,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // Batches a 16 by 16 window, so the cell width must also divide 16; with cell width 4 the
        // window holds 4 by 4 cells.
        NoiseGeneratorSettings generatorSettings = generatorSettings().value();
        NoiseSettings settings = generatorSettings.noiseSettings()
                .clampToHeightAccessor(level);
        int horizontalCellBlocks = settings.getCellWidth();
        int verticalCellBlocks = settings.getCellHeight();
        int windowSize = 16;
        // The 16x16 window must consist of whole interpolation cells;
        // otherwise fall back to one exact column.
        if (horizontalCellBlocks <= 0
                || horizontalCellBlocks > 16
                || verticalCellBlocks <= 0
                || settings.height() <= 0
                || windowSize % horizontalCellBlocks != 0
                || Math.floorMod(settings.minY(), verticalCellBlocks) != 0
                || Math.floorMod(settings.height(), verticalCellBlocks) != 0) {
            return singleNaturalSurfaceBatch(
                    anchorX,
                    anchorZ,
                    level,
                    randomState
            );
        }
        // Aligned to multiples of 16, the window is exactly the chunk containing the anchor.
        long lowerAlignedLong =
                (long) Math.floorDiv(anchorX, windowSize) * windowSize;
        long lowerZAlignedLong =
                (long) Math.floorDiv(anchorZ, windowSize) * windowSize;
        if (lowerAlignedLong < Integer.MIN_VALUE
                || lowerZAlignedLong < Integer.MIN_VALUE
                || lowerAlignedLong + windowSize - 1L > Integer.MAX_VALUE
                || lowerZAlignedLong + windowSize - 1L > Integer.MAX_VALUE) {
            return singleNaturalSurfaceBatch(
                    anchorX,
                    anchorZ,
                    level,
                    randomState
            );
        }
        int lowerAlignedX = (int) lowerAlignedLong;
        int lowerAlignedZ = (int) lowerZAlignedLong;
        // The first pass scans only from Y 16 upward when that split is valid; if any of the 256
        // columns is still incomplete, the whole window is rescanned over the full range with
        // fresh scanners and the first pass is discarded.
        NoiseSettings upperSettings = verticalSlab(
                settings,
                BATCH_SURFACE_WINDOW_MIN_Y,
                true
        );
        NaturalSurfaceAccumulator[] scanners = scanSurfaceBatch(
                randomState,
                generatorSettings,
                upperSettings != null ? upperSettings : settings,
                lowerAlignedX,
                lowerAlignedZ,
                windowSize
        );
        if (upperSettings != null
                && !allSurfaceSamplesComplete(
                scanners,
                windowSize,
                0,
                0,
                windowSize
        )) {
            scanners = scanSurfaceBatch(
                    randomState,
                    generatorSettings,
                    settings,
                    lowerAlignedX,
                    lowerAlignedZ,
                    windowSize
            );
        }
        // Keys are packed block X and Z; unfinished columns report the minimum build height
        // through finish.
        Map<Long, DtcV4NaturalTerrain.SurfaceSample> result = new LinkedHashMap<>();
        for (int dx = 0; dx < windowSize; dx++) {
            for (int dz = 0; dz < windowSize; dz++) {
                int x = lowerAlignedX + dx;
                int z = lowerAlignedZ + dz;
                long key = ((long) x << 32) | (z & 0xffff_ffffL);
                result.put(
                        key,
                        scanners[dx * windowSize + dz].finish(
                                level.getMinBuildHeight()
                        )
                );
            }
        }
        return Map.copyOf(result);
    }

    private NaturalSurfaceAccumulator[] scanSurfaceBatch(
            RandomState randomState,
            NoiseGeneratorSettings generatorSettings,
            NoiseSettings settings,
            int lowerAlignedX,
            int lowerAlignedZ,
            int windowSize
    ) {
        // Moves one noise chunk across the window cell by cell, advancing X cells in order, and
        // for each XZ cell scans Y from the top until every column of that cell is complete.
        int horizontalCellBlocks = settings.getCellWidth();
        int verticalCellBlocks = settings.getCellHeight();
        int horizontalCellCount =
                windowSize / horizontalCellBlocks;
        NaturalSurfaceAccumulator[] scanners =
                new NaturalSurfaceAccumulator[
                        Math.multiplyExact(windowSize, windowSize)
                        ];
        for (int i = 0; i < scanners.length; i++) {
            scanners[i] = new NaturalSurfaceAccumulator();
        }
        NaturalColumnNoiseChunk chunk = DtcDensityMapMemo.construct(
                () -> new NaturalColumnNoiseChunk(
                        horizontalCellCount,
                        randomState,
                        lowerAlignedX,
                        lowerAlignedZ,
                        settings,
                        generatorSettings,
                        nativeFluidPicker(generatorSettings)
                )
        );
        int minimumCellY =
                Math.floorDiv(settings.minY(), verticalCellBlocks);
        int cellHeight =
                Math.floorDiv(settings.height(), verticalCellBlocks);
        chunk.initializeForFirstCellX();
        try {
            // advanceCellX must be called for each X cell in increasing order, with swapSlices
            // after each one.
            for (int cellX = 0; cellX < horizontalCellCount; cellX++) {
                chunk.advanceCellX(cellX);
                for (int cellZ = 0;
                     cellZ < horizontalCellCount;
                     cellZ++) {
                    int blockStartX = cellX * horizontalCellBlocks;
                    int blockStartZ = cellZ * horizontalCellBlocks;
                    cellScan:
                    for (int relativeCellY = cellHeight - 1;
                         relativeCellY >= 0;
                         relativeCellY--) {
                        chunk.selectCellYZ(relativeCellY, cellZ);
                        for (int subY = verticalCellBlocks - 1;
                             subY >= 0;
                             subY--) {
                            int realY = (minimumCellY + relativeCellY)
                                    * verticalCellBlocks + subY;
                            double verticalAlpha =
                                    (double) subY / verticalCellBlocks;
                            for (int subX = 0;
                                 subX < horizontalCellBlocks;
                                 subX++) {
                                for (int subZ = 0;
                                     subZ < horizontalCellBlocks;
                                     subZ++) {
                                    chunk.updateForY(realY, verticalAlpha);
                                    chunk.updateForX(
                                            lowerAlignedX
                                                    + blockStartX + subX,
                                            (double) subX
                                                    / horizontalCellBlocks
                                    );
                                    chunk.updateForZ(
                                            lowerAlignedZ
                                                    + blockStartZ + subZ,
                                            (double) subZ
                                                    / horizontalCellBlocks
                                    );
                                    BlockState state =
                                            chunk.interpolatedState();
                                    // Scanner index is local X * 16 + local Z; with cell width 4,
                                    // cell (1, 2) and sub (3, 0) is column X 7, Z 8 at index 120.
                                    scanners[
                                            (blockStartX + subX)
                                                    * windowSize
                                                    + blockStartZ + subZ
                                            ].accept(
                                            realY,
                                            state == null
                                                    ? generatorSettings
                                                    .defaultBlock()
                                                    : state
                                    );
                                }
                            }
                            // Every column of this cell has found its surface.
                            if (allSurfaceSamplesComplete(
                                    scanners,
                                    windowSize,
                                    blockStartX,
                                    blockStartZ,
                                    horizontalCellBlocks
                            )) {
                                break cellScan;
                            }
                        }
                    }
                }
                // Moves the noise chunk on to the next X slice; it runs whether or not the Z cells
                // of this slice stopped early.
                chunk.swapSlices();
            }
        } finally {
            chunk.stopInterpolation();
        }
        return scanners;
    }

    private Map<Long, DtcV4NaturalTerrain.SurfaceSample> singleNaturalSurfaceBatch(
            int anchorX,
            int anchorZ,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // One-entry fallback holding the anchor's surface, taken from a fully sampled column.
        long key = ((long) anchorX << 32)
                | (anchorZ & 0xffff_ffffL);
        DtcV4NaturalTerrain.ColumnSample sample = naturalColumnSample(
                naturalBaseColumn(anchorX, anchorZ, level, randomState),
                level
        );
        return Map.of(key, sample.surface());
    }

    /**
     * Checks the cellWidth by cellWidth block of scanners starting at the given offset; the
     * whole-window check passes offset 0 and width 16.
     */
    private static boolean allSurfaceSamplesComplete(
            NaturalSurfaceAccumulator[] scanners,
            int windowSize,
            int blockStartX,
            int blockStartZ,
            int cellWidth
    ) {
        for (int dx = 0; dx < cellWidth; dx++) {
            for (int dz = 0; dz < cellWidth; dz++) {
                if (!scanners[
                        (blockStartX + dx) * windowSize
                                + blockStartZ + dz
                        ].complete()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Aquifer.FluidPicker nativeFluidPicker(
            NoiseGeneratorSettings settings
    ) {
        Aquifer.FluidStatus lava = new Aquifer.FluidStatus(
                -54,
                Blocks.LAVA.defaultBlockState()
        );
        int seaLevel = settings.seaLevel();
        Aquifer.FluidStatus fluid = new Aquifer.FluidStatus(
                seaLevel,
                settings.defaultFluid()
        );
        Aquifer.FluidStatus air =
                new Aquifer.FluidStatus(DimensionType.MIN_Y * 2, AIR);
        // Positions below the lower of -54 and the sea level get lava; every other position gets
        // the default fluid with the sea level as its level.
        return (x, y, z) -> y < Math.min(-54, seaLevel) ? lava : fluid;
    }

    /**
     * Ice kinds that count as a cap for the water probe below the world surface.
     */
    private static boolean isSurfaceIce(BlockState state) {
        return state.is(Blocks.ICE)
                || state.is(Blocks.PACKED_ICE)
                || state.is(Blocks.BLUE_ICE)
                || state.is(Blocks.FROSTED_ICE);
    }

    /**
     * Source and flowing water both count as surface water.
     */
    private static boolean isSurfaceWater(FluidState fluid) {
        return fluid.getType().isSame(Fluids.WATER)
                || fluid.getType().isSame(Fluids.FLOWING_WATER);
    }

    /** Finds the first free Y above the top opaque block of each worldgen heightmap. */
    private DtcV4NaturalTerrain.ColumnSample naturalColumnSample(
            NoiseColumn column,
            LevelHeightAccessor level
    ) {
        // Heights never found stay at the minimum build height; the loop stops once both Ys are
        // known.
        NoiseSettings settings = generatorSettings().value()
                .noiseSettings()
                .clampToHeightAccessor(level);
        int minimumY = settings.minY();
        int height = settings.height();
        int oceanFloorFreeY = level.getMinBuildHeight();
        int worldSurfaceFreeY = level.getMinBuildHeight();
        boolean needsOceanFloor = true;
        boolean needsWorldSurface = true;
        for (int y = minimumY + height - 1;
             y >= minimumY && (needsOceanFloor || needsWorldSurface);
             y--) {
            BlockState state = column.getBlock(y);
            if (needsOceanFloor
                    && Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state)) {
                oceanFloorFreeY = y + 1;
                needsOceanFloor = false;
            }
            if (needsWorldSurface
                    && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(state)) {
                worldSurfaceFreeY = y + 1;
                needsWorldSurface = false;
            }
        }
        return new DtcV4NaturalTerrain.ColumnSample(
                column,
                oceanFloorFreeY,
                worldSurfaceFreeY
        );
    }

    /**
     * Noise chunk for natural terrain columns, using the plain beardifier
     * marker and no blending.
     */
    public static final class NaturalColumnNoiseChunk extends NoiseChunk {
        /**
         * Decoded once from an empty JSON object through the marker's codec; getOrThrow makes
         * class initialization fail if decoding fails.
         */
        private static final DensityFunctions.BeardifierOrMarker NATURAL_BEARDIFIER =
                (DensityFunctions.BeardifierOrMarker) DensityFunctions.BeardifierOrMarker.CODEC
                        .codec()
                        .codec()
                        .parse(JsonOps.INSTANCE, new JsonObject())
                        .getOrThrow();
        /**
         * One preliminary-surface map per RandomState; weak keys let an entry go once its
         * RandomState is no longer referenced, and the synchronized wrapper guards
         * computeIfAbsent.
         */
        private static final Map<RandomState, Map<Long, Integer>> SHARED_PRELIMINARY_SURFACE =
                Collections.synchronizedMap(new WeakHashMap<>());
        private static final int MAX_SHARED_PRELIMINARY_SURFACE = 262144;
        /**
         * Filled from CONSTRUCTING_SHARED after the superclass constructor returns, because
         * instance field initializers run after super(...).
         */
        private final Map<Long, Integer> sharedPreliminarySurface =
                NaturalColumnNoiseChunk.CONSTRUCTING_SHARED.get();
        /**
         * Carries the map from constructingShared, which runs while the super(...) arguments are
         * evaluated, to the field initializer above; the constructor clears it afterwards.
         */
        private static final ThreadLocal<Map<Long, Integer>> CONSTRUCTING_SHARED =
                new ThreadLocal<>();

        /** Hands the per-state surface map to the field initializer that runs during construction. */
        private static RandomState constructingShared(RandomState randomState) {
            // Returns its argument unchanged so it can sit inside the super(...) call, the only
            // place code can run before the superclass constructor.
            CONSTRUCTING_SHARED.set(SHARED_PRELIMINARY_SURFACE.computeIfAbsent(
                    randomState,
                    key -> new ConcurrentHashMap<>()
            ));
            return randomState;
        }

        NaturalColumnNoiseChunk(
                RandomState randomState,
                int firstBlockX,
                int firstBlockZ,
                NoiseSettings settings,
                NoiseGeneratorSettings generatorSettings,
                Aquifer.FluidPicker fluidPicker
        ) {
            // Single-cell form, used for one column or for one cell of columns.
            this(
                    1,
                    randomState,
                    firstBlockX,
                    firstBlockZ,
                    settings,
                    generatorSettings,
                    fluidPicker
            );
        }

        NaturalColumnNoiseChunk(
                int cellCountXZ,
                RandomState randomState,
                int firstBlockX,
                int firstBlockZ,
                NoiseSettings settings,
                NoiseGeneratorSettings generatorSettings,
                Aquifer.FluidPicker fluidPicker
        ) {
            super(
                    cellCountXZ,
                    constructingShared(randomState),
                    firstBlockX,
                    firstBlockZ,
                    settings,
                    NATURAL_BEARDIFIER,
                    generatorSettings,
                    fluidPicker,
                    Blender.empty()
            );
            // Cleared so a later construction on this thread cannot pick up a stale map.
            CONSTRUCTING_SHARED.remove();
        }

        /**
         * Delegates to B7Vorflaeche.wert with this noise chunk.
         */
        public int preliminarySurfaceLevel(int blockX, int blockZ) {
            return B7Vorflaeche.wert(this, blockX, blockZ);
        }

        /**
         * Exposes the protected interpolated state; every caller here replaces null with the
         * default block.
         */
        BlockState interpolatedState() {
            return getInterpolatedState();
        }

        /**
         * Unwraps holders, keeps caching markers, and leaves every other
         * function unwrapped except beardifier and blending inputs.
         */
        @Override
        protected DensityFunction wrap(DensityFunction function) {
            // Holder references are replaced by the function they point to, so no holder wrapper
            // stays in the graph.
            if (function instanceof DensityFunctions.HolderHolder holder) {
                return holder.function().value();
            }
            if (function instanceof DensityFunctions.MarkerOrMarked) {
                // Markers get the superclass wrapper and are then registered with
                // DtcDensityMapMemo.ownMarker.
                DensityFunction wrapped = super.wrap(function);
                DtcDensityMapMemo.ownMarker(wrapped);
                return wrapped;
            }
            // Other functions are returned as they are; only the beardifier and the two blend
            // inputs reach the superclass wrap below.
            if (!(function instanceof DensityFunctions.BeardifierOrMarker)
                    && function != DensityFunctions.blendAlpha()
                    && function != DensityFunctions.blendOffset()) {
                return function;
            }
            return super.wrap(function);
        }
    }

    /**
     * Receives the states of one column in strictly descending Y and tells the scan loop when it
     * may stop.
     */
    private interface SurfaceAccumulator {
        void accept(int y, BlockState state);

        boolean complete();
    }

    private static final class NaturalSurfaceAccumulator
            implements SurfaceAccumulator {
        /**
         * Top-down surface finder that also decides wetness: water between the world surface and
         * the ocean floor, or water within four blocks under an ice cap.
         */
        private int oceanFloorFreeY;
        private int worldSurfaceFreeY;
        private int worldSurfaceY;
        private boolean needsOceanFloor = true;
        private boolean needsWorldSurface = true;
        private boolean waterAboveOceanFloor;
        private boolean iceCapped;
        private boolean iceProbeResolved;
        private boolean waterBelowIce;

        @Override
        public void accept(int y, BlockState state) {
            // Ocean-floor opacity is tested before any field changes, so one state can end the
            // world-surface search and the ocean-floor search together.
            boolean oceanSolid = needsOceanFloor
                    && Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state);
            if (needsWorldSurface
                    && Heightmap.Types.WORLD_SURFACE_WG
                    .isOpaque()
                    .test(state)) {
                worldSurfaceFreeY = y + 1;
                worldSurfaceY = y;
                needsWorldSurface = false;
                // An ice cap is probed up to four blocks down for water
                // beneath it.
                iceCapped = isSurfaceIce(state);
                iceProbeResolved = !iceCapped;
            }
            // Water counts only once the world surface is known and before the floor is found, and
            // never on the floor block itself.
            if (!needsWorldSurface
                    && needsOceanFloor
                    && !oceanSolid
                    && isSurfaceWater(state.getFluidState())) {
                waterAboveOceanFloor = true;
            }
            if (oceanSolid) {
                oceanFloorFreeY = y + 1;
                needsOceanFloor = false;
            }
            // Example: ice at Y 63 is the world surface, ice at 62 keeps the probe going and water
            // at 61, depth 2, marks water below the ice; a stone block at depth 1, or ice at depth
            // 4, ends the probe dry.
            if (!needsWorldSurface && iceCapped && !iceProbeResolved) {
                int depth = worldSurfaceY - y;
                if (depth >= 1 && depth <= 4) {
                    if (isSurfaceWater(state.getFluidState())) {
                        waterBelowIce = true;
                        iceProbeResolved = true;
                    } else if (!isSurfaceIce(state) || depth == 4) {
                        iceProbeResolved = true;
                    }
                }
            }
        }

        @Override
        public boolean complete() {
            // An ice cap with no water found yet keeps the scan running until the probe resolves,
            // even after both floors are known.
            return !needsOceanFloor
                    && !needsWorldSurface
                    && (waterAboveOceanFloor || !iceCapped
                    || iceProbeResolved);
        }

        /**
         * outOfColumnY is reported for heights never found, and wetness needs a found world
         * surface.
         */
        private DtcV4NaturalTerrain.SurfaceSample finish(int outOfColumnY) {
            return new DtcV4NaturalTerrain.SurfaceSample(
                    needsOceanFloor ? outOfColumnY : oceanFloorFreeY,
                    needsWorldSurface ? outOfColumnY : worldSurfaceFreeY,
                    // Wet when water lies above the ocean floor or under an
                    // ice cap.
                    !needsWorldSurface && (
                            waterAboveOceanFloor
                                    || (iceCapped && waterBelowIce)
                    )
            );
        }
    }

    private static final class PlannedSurfaceAccumulator
            implements SurfaceAccumulator {
        /**
         * Planned variant: merges the fluids seen between the world surface and the ocean floor
         * and records whether the floor block gives dry full support.
         */
        private int oceanFloorFreeY;
        private int worldSurfaceFreeY;
        private boolean needsOceanFloor = true;
        private boolean needsWorldSurface = true;
        private boolean dryFullSupport;
        private DtcV4PlannedTerrain.SurfaceFluid fluid =
                DtcV4PlannedTerrain.SurfaceFluid.NONE;

        @Override
        public void accept(int y, BlockState state) {
            if (needsWorldSurface
                    && Heightmap.Types.WORLD_SURFACE_WG
                    .isOpaque()
                    .test(state)) {
                worldSurfaceFreeY = y + 1;
                needsWorldSurface = false;
            }
            // The floor block is not merged into the fluid, and states above the world surface are
            // ignored for fluid.
            if (needsOceanFloor) {
                if (Heightmap.Types.OCEAN_FLOOR_WG
                        .isOpaque()
                        .test(state)) {
                    oceanFloorFreeY = y + 1;
                    dryFullSupport = DtcV4PlannedTerrain.SurfaceSample
                            .dryFullSupport(state);
                    needsOceanFloor = false;
                } else if (!needsWorldSurface) {
                    fluid = fluid.merge(
                            DtcV4PlannedTerrain.SurfaceFluid
                                    .of(state.getFluidState())
                    );
                }
            }
        }

        @Override
        public boolean complete() {
            return !needsOceanFloor && !needsWorldSurface;
        }

        private DtcV4PlannedTerrain.SurfaceSample finish(int outOfColumnY) {
            return new DtcV4PlannedTerrain.SurfaceSample(
                    needsOceanFloor ? outOfColumnY : oceanFloorFreeY,
                    needsWorldSurface ? outOfColumnY : worldSurfaceFreeY,
                    fluid,
                    dryFullSupport
            );
        }
    }

    private DtcV4PlannedTerrain.ColumnSample plannedColumnSample(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // Builds the natural column, then rewrites it in place to the planned ground, and finally
        // recomputes the heightmap Ys from the rewritten blocks.
        NoiseColumn column =
                naturalBaseColumn(x, z, level, randomState);
        DtcV4NaturalTerrain.ColumnSample natural = naturalColumnSample(column, level);
        OptionalInt targetGround = plan.targetGroundY(x, z);
        // Without a target and outside the plan's influence the natural column is returned
        // unchanged.
        if (targetGround.isEmpty()
                && !plan.influencesEnvironment(x, z)) {
            return new DtcV4PlannedTerrain.ColumnSample(
                    column,
                    natural.oceanFloorFreeY(),
                    natural.worldSurfaceFreeY()
            );
        }

        // The natural ocean-floor free Y minus one is the top natural ground block that the
        // environment blend starts from.
        int originalGroundY = natural.oceanFloorFreeY() - 1;
        int groundY = targetGround.orElseGet(() ->
                environmentGroundY(plan, x, z, originalGroundY));
        // Planned ground outside the build height throws instead of writing out of range.
        requireInsideHeightAccessor(groundY, level);
        BlockState solid = generatorSettings().value().defaultBlock();
        if (groundY > originalGroundY) {
            // Raising starts just above the old ground and never below the minimum build height.
            for (int y = Math.max(originalGroundY + 1, level.getMinBuildHeight());
                 y <= groundY;
                 y++) {
                column.setBlock(y, solid);
            }
        }
        column.setBlock(groundY, solid);
        // Never leave the new ground floating: fill downward until a
        // supporting block is reached.
        for (int y = groundY - 1;
             y >= level.getMinBuildHeight()
                     && lacksSupport(column.getBlock(y));
             y--) {
            column.setBlock(y, solid);
        }
        // Clear everything above the new ground.
        for (int y = groundY + 1; y <= level.getMaxBuildHeight() - 1; y++) {
            column.setBlock(y, AIR);
        }
        // Only environment columns get water, since a target ground is a built surface. Y 63 is
        // the sea level bindSeed enforces; example: ground 58 gets water at 59..63.
        if (targetGround.isEmpty()
                && !plan.excludesHydrology(x, z)
                && groundY < 63) {
            BlockState fluid = generatorSettings().value().defaultFluid();
            for (int y = groundY + 1;
                 y <= 63;
                 y++) {
                column.setBlock(y, fluid);
            }
        }
        DtcV4NaturalTerrain.ColumnSample result = naturalColumnSample(column, level);
        return new DtcV4PlannedTerrain.ColumnSample(
                column,
                result.oceanFloorFreeY(),
                result.worldSurfaceFreeY()
        );
    }

    /**
     * Answers without building a column whenever it can, and falls back to the full planned column
     * for any case it cannot compute directly.
     */
    private DtcV4PlannedTerrain.SurfaceSample plannedSurfaceSample(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        OptionalInt targetGround = plan.targetGroundY(x, z);
        if (targetGround.isPresent()) {
            NoiseGeneratorSettings generatorSettings = generatorSettings().value();
            NoiseSettings settings = generatorSettings
                    .noiseSettings()
                    .clampToHeightAccessor(level);
            int groundY = targetGround.getAsInt();
            BlockState solid = generatorSettings.defaultBlock();
            // Fast path: a target inside the noise range whose default block both heightmaps count
            // as opaque is its own surface, with both free Ys at ground + 1, no fluid, and no
            // noise sampling.
            if (canScanNaturalSurface(x, z, settings)
                    && groundY >= settings.minY()
                    && groundY
                    < (long) settings.minY() + settings.height()
                    && Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(solid)
                    && Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(solid)) {
                requireInsideHeightAccessor(groundY, level);
                return new DtcV4PlannedTerrain.SurfaceSample(
                        groundY + 1,
                        groundY + 1,
                        DtcV4PlannedTerrain.SurfaceFluid.NONE,
                        DtcV4PlannedTerrain.SurfaceSample.dryFullSupport(solid)
                );
            }
        }

        PlannedSurfaceAccumulator scanner =
                new PlannedSurfaceAccumulator();
        // Not scannable: the full planned column decides.
        if (!scanNaturalSurface(x, z, level, randomState, scanner)) {
            return plannedColumnSample(
                    plan,
                    x,
                    z,
                    level,
                    randomState
            ).surface();
        }
        DtcV4PlannedTerrain.SurfaceSample natural =
                scanner.finish(level.getMinBuildHeight());
        // Columns the plan neither targets nor influences keep the scanned natural surface.
        if (targetGround.isEmpty() && !plan.influencesEnvironment(x, z)) {
            return natural;
        }

        // The blend starts from the scanned natural ground, one below the ocean-floor free Y.
        int originalGroundY = natural.oceanFloorFreeY() - 1;
        int groundY = targetGround.orElseGet(() ->
                environmentGroundY(plan, x, z, originalGroundY));
        requireInsideHeightAccessor(groundY, level);
        NoiseGeneratorSettings generatorSettings = generatorSettings().value();
        NoiseSettings settings = generatorSettings
                .noiseSettings()
                .clampToHeightAccessor(level);
        BlockState solid = generatorSettings.defaultBlock();
        if (groundY < settings.minY()
                || groundY
                >= (long) settings.minY() + settings.height()
                || !Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(solid)
                || !Heightmap.Types.WORLD_SURFACE_WG.isOpaque().test(solid)) {
            // Fall back to the full planned column for out-of-range ground.
            return plannedColumnSample(
                    plan,
                    x,
                    z,
                    level,
                    randomState
            ).surface();
        }
        int oceanFloorFreeY = groundY + 1;
        int worldSurfaceFreeY = groundY + 1;
        DtcV4PlannedTerrain.SurfaceFluid addedFluid =
                DtcV4PlannedTerrain.SurfaceFluid.NONE;
        // Adds the sea up to min(63, top of range) over untargeted ground below 63. Example:
        // ground 58 with a fluid only the world-surface test counts gives floor 59, world surface
        // 64 and that fluid as addedFluid; a fluid both tests count moves the floor to 64 and
        // makes the fluid the support block.
        if (targetGround.isEmpty()
                && !plan.excludesHydrology(x, z)
                && groundY < 63) {
            BlockState fluid = generatorSettings.defaultFluid();
            int topY = Math.min(
                    63,
                    settings.minY() + settings.height() - 1
            );
            if (topY > groundY
                    && Heightmap.Types.WORLD_SURFACE_WG
                    .isOpaque()
                    .test(fluid)) {
                worldSurfaceFreeY = topY + 1;
            }
            if (topY > groundY
                    && Heightmap.Types.OCEAN_FLOOR_WG
                    .isOpaque()
                    .test(fluid)) {
                // An opaque fluid is a floor for both worldgen heightmaps.
                oceanFloorFreeY = topY + 1;
                solid = fluid;
            } else if (worldSurfaceFreeY > oceanFloorFreeY) {
                addedFluid = DtcV4PlannedTerrain.SurfaceFluid
                        .of(fluid.getFluidState());
            }
        }
        return new DtcV4PlannedTerrain.SurfaceSample(
                oceanFloorFreeY,
                worldSurfaceFreeY,
                addedFluid,
                DtcV4PlannedTerrain.SurfaceSample
                        .dryFullSupport(solid)
        );
    }

    private int plannedBaseHeight(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            Heightmap.Types heightmap,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // Heightmap answer without a column: target ground + 1, or for influenced columns the
        // blended ground + 1, or 64 when planned water is opaque for the requested heightmap;
        // other columns use plain noise height.
        OptionalInt targetGround = plan.targetGroundY(x, z);
        if (targetGround.isPresent()) {
            requireInsideHeightAccessor(targetGround.getAsInt(), level);
            return targetGround.getAsInt() + 1;
        }
        if (plan.influencesEnvironment(x, z)) {
            int groundY = environmentGroundY(plan, x, z, level, randomState);
            requireInsideHeightAccessor(groundY, level);
            BlockState fluid = generatorSettings().value().defaultFluid();
            if (!plan.excludesHydrology(x, z)
                    && groundY < 63
                    && heightmap.isOpaque().test(fluid)) {
                // One above Y 63, the top of the planned water.
                return 64;
            }
            return groundY + 1;
        }
        return naturalBaseHeight(x, z, heightmap, level, randomState);
    }

    private NoiseColumn plannedBaseColumn(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // Builds the whole planned column and returns only its blocks.
        return plannedColumnSample(
                plan,
                x,
                z,
                level,
                randomState
        ).column();
    }

    private int environmentGroundY(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            LevelHeightAccessor level,
            RandomState randomState
    ) {
        // Ground follows the plan's exterior height within the relief buffer, plain noise at or
        // past buffer plus blend width, and a quintic smoothstep 6t^5 - 15t^4 + 10t^3 in between.
        // Example: distance 20, buffer 8 and blend width 24 give t 0.5 and smooth 0.5, so exterior
        // 70 and natural 90 blend to 80.
        double distance = plan.horizontalDistanceFromFootprints(x, z);
        int exteriorGround = DtcV4GentleTerrain.exteriorGroundY(
                requireSeedBinding().worldSeed(),
                x,
                z,
                distance
        );
        int flatRadius = plan.reliefBufferBlocks();
        if (distance <= flatRadius) {
            return exteriorGround;
        }
        // Natural ground is sampled only past the buffer; the heightmap gives the first free Y, so
        // one is subtracted.
        int naturalGround = naturalBaseHeight(
                x,
                z,
                Heightmap.Types.OCEAN_FLOOR_WG,
                level,
                randomState
        ) - 1;
        double alpha = (distance - flatRadius) /
                plan.environmentBlendBlocks();
        // At or past buffer plus blend width the natural ground is used unchanged.
        if (alpha >= 1.0D) {
            return naturalGround;
        }
        // Example: t 0.25 gives smooth of about 0.1035, so the ground moves only about a tenth of
        // the way toward natural ground.
        double smooth = Math.max(0.0D, alpha);
        smooth = smooth * smooth * smooth
                * (smooth * (smooth * 6.0D - 15.0D) + 10.0D);
        return (int) Math.round(
                exteriorGround
                        + (naturalGround - exteriorGround) * smooth
        );
    }

    /** Same environment ground as above, blending toward a known natural ground Y. */
    private int environmentGroundY(
            DtcV4CityTerrainPlan plan,
            int x,
            int z,
            int naturalGroundY
    ) {
        // Same blend with the natural ground passed in, so callers that already scanned the
        // surface skip another noise query; inside the relief buffer the argument is never read,
        // which is why a caller may pass 0 there.
        double distance = plan.horizontalDistanceFromFootprints(x, z);
        int exteriorGround = DtcV4GentleTerrain.exteriorGroundY(
                requireSeedBinding().worldSeed(),
                x,
                z,
                distance
        );
        int flatRadius = plan.reliefBufferBlocks();
        if (distance <= flatRadius) {
            return exteriorGround;
        }
        double alpha =
                (distance - flatRadius) / plan.environmentBlendBlocks();
        if (alpha >= 1.0D) {
            return naturalGroundY;
        }
        double smooth = Math.max(0.0D, alpha);
        smooth = smooth * smooth * smooth
                * (smooth * (smooth * 6.0D - 15.0D) + 10.0D);
        return (int) Math.round(
                exteriorGround + (naturalGroundY - exteriorGround) * smooth
        );
    }

    void constructEnvironmentChunk(
            DtcV4CityTerrainPlan plan,
            RandomState randomState,
            ChunkAccess chunk
    ) {
        // Rewrites one chunk's columns to the plan's ground after the noise fill: raise, or set
        // and support and clear above, then add water, and finally re-prime both worldgen
        // heightmaps.
        NoiseSettings settings = generatorSettings().value()
                .noiseSettings()
                .clampToHeightAccessor(chunk.getHeightAccessorForGeneration());
        int minimumY = settings.minY();
        int height = settings.height();
        if (height <= 0) {
            return;
        }
        int maximumY = Math.addExact(minimumY, height - 1);
        // Same top-down acquire and reverse release of sections as the corridor pass, with the
        // release in finally.
        List<LevelChunkSection> held = new ArrayList<>();
        try {
            int first = chunk.getSectionIndex(minimumY);
            int last = chunk.getSectionIndex(maximumY);
            for (int index = last; index >= first; index--) {
                LevelChunkSection section = chunk.getSection(index);
                section.acquire();
                held.add(section);
            }
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            BlockState solid = generatorSettings().value().defaultBlock();
            BlockState fluid = generatorSettings().value().defaultFluid();
            ChunkPos position = chunk.getPos();
            // Natural surfaces are scanned lazily, at most once per call, and only when a column
            // in the blend ring needs them.
            Map<Long, DtcV4NaturalTerrain.SurfaceSample> surfaces = null;
            for (int localZ = 0; localZ < 16; localZ++) {
                int blockZ = position.getMinBlockZ() + localZ;
                for (int localX = 0; localX < 16; localX++) {
                    int blockX = position.getMinBlockX() + localX;
                    OptionalInt targetGround =
                            plan.targetGroundY(blockX, blockZ);
                    if (targetGround.isEmpty()
                            && !plan.influencesEnvironment(blockX, blockZ)) {
                        continue;
                    }
                    double distance =
                            plan.horizontalDistanceFromFootprints(blockX, blockZ);
                    // Columns without a target at or beyond the relief buffer plus
                    // environmentBlendBlocks are left unchanged.
                    if (targetGround.isEmpty()
                            && distance >= plan.reliefBufferBlocks()
                            + plan.environmentBlendBlocks()) {
                        // Beyond the blend distance the natural surface is kept.
                        continue;
                    }
                    int groundY;
                    if (targetGround.isPresent()) {
                        groundY = targetGround.getAsInt();
                    } else if (distance <= plan.reliefBufferBlocks()) {
                        // Inside the relief buffer the ground does not depend
                        // on the natural surface.
                        groundY = environmentGroundY(
                                plan,
                                blockX,
                                blockZ,
                                0
                        );
                    } else {
                        if (surfaces == null) {
                            // Sample the natural surface of the whole chunk
                            // once, if the cell layout allows a batch scan.
                            NoiseGeneratorSettings generatorSettings =
                                    generatorSettings().value();
                            NoiseSettings noiseSettings = generatorSettings
                                    .noiseSettings()
                                    .clampToHeightAccessor(chunk);
                            // The window for any column of this chunk is the chunk itself; when
                            // the layout allows no batch, an empty map sends every blend-ring
                            // column to the per-column noise height query.
                            surfaces = canScanNaturalSurface(
                                    blockX,
                                    blockZ,
                                    noiseSettings
                            )
                                    && 16
                                    % noiseSettings.getCellWidth() == 0
                                    ? naturalSurfaceBatch(
                                    blockX,
                                    blockZ,
                                    chunk,
                                    randomState
                            )
                                    : Map.of();
                        }
                        // A column missing from the map gets its natural ground from the noise
                        // heightmap instead.
                        DtcV4NaturalTerrain.SurfaceSample natural = surfaces.get(
                                ((long) blockX << 32) | (blockZ & 0xffffffffL)
                        );
                        groundY = natural == null
                                ? environmentGroundY(
                                plan,
                                blockX,
                                blockZ,
                                chunk,
                                randomState
                        )
                                : environmentGroundY(
                                plan,
                                blockX,
                                blockZ,
                                natural.oceanFloorFreeY() - 1
                        );
                    }
                    requireInsideHeightAccessor(groundY, chunk);
                    // The chunk's current heightmap, not the noise estimate, decides whether to
                    // raise or lower, so an earlier overlay in this fill is built upon.
                    int originalGroundY =
                            chunk.getHeight(
                                    Heightmap.Types.OCEAN_FLOOR_WG,
                                    localX,
                                    localZ
                            );
                    // Raising fills from just above the current ground; unlike lowering it does
                    // not clear the space above.
                    if (groundY > originalGroundY) {
                        for (int y = Math.max(originalGroundY + 1, minimumY);
                             y <= groundY;
                             y++) {
                            setPlannedState(
                                    chunk,
                                    cursor.set(blockX, y, blockZ),
                                    localX,
                                    localZ,
                                    solid
                            );
                        }
                    } else {
                        setPlannedState(
                                chunk,
                                cursor.set(blockX, groundY, blockZ),
                                localX,
                                localZ,
                                solid
                        );
                        for (int y = groundY - 1;
                             y >= minimumY && lacksSupport(
                                chunk.getBlockState(cursor.set(blockX, y, blockZ))
                        );
                             y--) {
                            setPlannedState(chunk, cursor, localX, localZ, solid);
                        }
                        for (int y = groundY + 1; y <= maximumY; y++) {
                            setPlannedState(
                                    chunk,
                                    cursor.set(blockX, y, blockZ),
                                    localX,
                                    localZ,
                                    AIR
                            );
                        }
                    }
                    // Water up to Y 63 only for untargeted columns whose plan allows hydrology
                    // there.
                    if (targetGround.isEmpty()
                            && !plan.excludesHydrology(blockX, blockZ)
                            && groundY < 63) {
                        for (int y = groundY + 1;
                             y <= 63;
                             y++) {
                            setPlannedState(
                                    chunk,
                                    cursor.set(blockX, y, blockZ),
                                    localX,
                                    localZ,
                                    fluid
                            );
                        }
                    }
                }
            }
            // Both heightmaps are re-primed on every call, even when no column changed.
            EnumSet<Heightmap.Types> heightmaps = EnumSet.of(
                    Heightmap.Types.OCEAN_FLOOR_WG,
                    Heightmap.Types.WORLD_SURFACE_WG
            );
            for (Heightmap.Types heightmap : heightmaps) {
                chunk.getOrCreateHeightmapUnprimed(heightmap);
            }
            Heightmap.primeHeightmaps(chunk, heightmaps);
        } finally {
            for (LevelChunkSection section : held.reversed()) {
                section.release();
            }
        }
    }

    /**
     * A block fails support when the ocean-floor heightmap would not count it as opaque.
     */
    private static boolean lacksSupport(BlockState state) {
        return !Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state);
    }

    private static void setPlannedState(
            ChunkAccess chunk,
            BlockPos.MutableBlockPos position,
            int localX,
            int localZ,
            BlockState state
    ) {
        // Writes straight into the section with locking off, since callers already hold the
        // acquired sections; Y & 15 is the row inside the section, so Y -1 is row 15 of the
        // section just below 0.
        chunk.getSection(chunk.getSectionIndex(position.getY())).setBlockState(
                localX,
                position.getY() & 15,
                localZ,
                state,
                false
        );
    }

    private static void requireInsideHeightAccessor(
            int y,
            LevelHeightAccessor level
    ) {
        // Throws IllegalStateException for any Y outside the accessor's build height.
        if (level.isOutsideBuildHeight(y)) {
            throw new IllegalStateException(
                    "planned target ground is outside the generation height: " + y
            );
        }
    }

    private static DtcV4BiomeSource requireV4Source(
            BiomeSource source
    ) {
        // Runs in the constructor's super(...) argument, before any generator state exists.
        if (source instanceof DtcV4BiomeSource v4Source) {
            return v4Source;
        }
        throw new IllegalArgumentException(
                "V4 generator requires b7_biomes:macro_regions_v4"
        );
    }

    private static void requireSameSeed(long boundSeed, long suppliedSeed) {
        // Shared by every seed comparison; a mismatch throws IllegalStateException.
        if (boundSeed != suppliedSeed) {
            throw new IllegalStateException(
                    "V4 worldgen is already bound to another seed"
            );
        }
    }

    /**
     * Wrapping the seed lets one volatile reference stand for both states: null before binding and
     * a fixed seed after.
     */
    private record SeedBinding(long worldSeed) {
    }

    /** Immutable inclusive XZ block bounds for one structure-planning tile. */
    record RegionalQueryBounds(
            int minBlockX,
            int minBlockZ,
            int maxBlockX,
            int maxBlockZ
    ) {
    }

    /** Supplies regional city plans by chunk. */
    public interface RegionalCityPlanProvider {
        /** Maximum number of chunks one intersection query may scan. */
        int MAX_CHUNKS_PER_QUERY = 4096;

        /** Maximum number of plans one intersection query may return. */
        int MAX_PLANS_PER_QUERY = 64;

        /** Seed serving every returned plan. */
        long worldSeed();

        /**
         * Returns the city plan whose environment influence reaches the
         * chunk, if any.
         */
        Optional<DtcV4CityTerrainPlan> planForChunk(
                int chunkX,
                int chunkZ
        );

        /**
         * Collects the distinct plans of every chunk inside the inclusive
         * block bounds.
         */
        default List<DtcV4CityTerrainPlan> plansIntersecting(
                int minBlockX,
                int minBlockZ,
                int maxBlockX,
                int maxBlockZ
        ) {
            // Rejects inverted bounds, then asks for each chunk in the range with Z outer and X
            // inner, keeping the first occurrence of each plan instance; example: blocks X 0..40,
            // Z 0..15 query chunks 0, 1 and 2 of row 0.
            if (minBlockX > maxBlockX || minBlockZ > maxBlockZ) {
                throw new IllegalArgumentException(
                        "Regional plan query bounds are inverted"
                );
            }
            int minChunkX = Math.floorDiv(minBlockX, 16);
            int minChunkZ = Math.floorDiv(minBlockZ, 16);
            int maxChunkX = Math.floorDiv(maxBlockX, 16);
            int maxChunkZ = Math.floorDiv(maxBlockZ, 16);
            // Counted in long with multiplyExact; a 64 by 64 chunk tile is exactly the limit of
            // 4096.
            if (Math.multiplyExact(
                    (long) maxChunkX - minChunkX + 1L,
                    (long) maxChunkZ - minChunkZ + 1L
            ) > MAX_CHUNKS_PER_QUERY) {
                throw new IllegalArgumentException(
                        "Regional plan query exceeds its bounded chunk count"
                );
            }
            IdentityHashMap<DtcV4CityTerrainPlan, Boolean> seen =
                    new IdentityHashMap<>();
            List<DtcV4CityTerrainPlan> result = new ArrayList<>();
            // Results keep the order in which plans were first seen.
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                    Optional<DtcV4CityTerrainPlan> plan =
                            planForChunk(chunkX, chunkZ);
                    plan.ifPresent(candidate -> {
                        if (seen.put(candidate, Boolean.TRUE) == null) {
                            result.add(candidate);
                        }
                    });
                }
            }
            return List.copyOf(result);
        }
    }
}

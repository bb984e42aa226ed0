/*
 * Generates vanilla terrain for each planned target chunk inside a private, throwaway chunk cache
 * and records the resulting cells, without touching the level's own chunks. capture validates the
 * level against the plan's descriptor on the server thread, then runs the targets one after
 * another. Each target builds a fresh cache, brings its 3×3 neighbourhood to BIOMES, runs NOISE,
 * SURFACE and CARVERS on the center, and classifies the requested columns. Completed neighbour
 * biomes go into an access-ordered cache shared by all targets of one capture. Per-target facts
 * and palettes are merged into one source, and an instance runs only one capture at a time.
 */
package com.ixnovik.cities.city.terrain.v2;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.SharedConstants;
import net.minecraft.Util;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateHolder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.material.FluidState;

/// Captures exact native terrain against a detached, per-target strict region rather than
/// mutating a live chunk pyramid entry.
///
/// Each target runs the BIOMES → NOISE → SURFACE → CARVERS stages on a detached chunk cache,
/// with the stages executed off the server thread, and records the observed block and fluid
/// state palettes together with the classifier facts of every requested column.
public final class NativeMinecraftDetachedTerrainCapture implements MinecraftDetachedTerrainCapture {
    /**
     * Upper bound on remembered neighbour biome snapshots; a put that makes the cache exceed it
     * evicts the least recently accessed entry.
     */
    static final int MAX_COMPLETED_NEIGHBOR_BIOME_SNAPSHOTS = 256;
    /// Biome cells per chunk section: one 4×4×4 quart-cell cube.
    private static final int BIOMES_PER_SECTION = 64;

    /**
     * Starts the capture chain and runs the post-NOISE stages; the public constructor uses the
     * shared background executor, and the package-private one accepts any executor.
     */
    private final Executor stageExecutor;
    /**
     * True while a capture's future is pending; a second concurrent call fails immediately instead
     * of waiting.
     */
    private final AtomicBoolean inFlight = new AtomicBoolean();

    public NativeMinecraftDetachedTerrainCapture() {
        this(Util.backgroundExecutor());
    }

    NativeMinecraftDetachedTerrainCapture(Executor stageExecutor) {
        this.stageExecutor = Objects.requireNonNull(stageExecutor, "stageExecutor");
    }

    @Override
    public CompletableFuture<CapturedExactTerrainSource> capture(
            ServerLevel level,
            ExactTerrainReadClosure readClosure,
            ExactTerrainCellClassifier classifier) {
        // Planning and context validation run before the in-flight guard, so their exceptions are
        // thrown synchronously and never leave the flag set.
        DetachedTerrainCapturePreflight.Plan plan = DetachedTerrainCapturePreflight.plan(readClosure);
        CaptureContext context = captureContext(level, plan, classifier);
        if (!inFlight.compareAndSet(false, true)) {
            return CompletableFuture.failedFuture(new IllegalStateException("A detached terrain capture is already in flight"));
        }
        CompletableFuture<CapturedExactTerrainSource> result;
        try {
            // thenCompose starts each target only after the previous one completes, so the
            // unsynchronized CaptureColumns maps are never updated by two targets at once.
            CompletableFuture<CaptureColumns> chain = CompletableFuture.supplyAsync(CaptureColumns::new, stageExecutor);
            for (DetachedTerrainCapturePreflight.TargetWork target : plan.targets()) {
                chain = chain.thenCompose(columns -> captureTarget(context, target)
                        .thenApply(capture -> {
                            columns.add(capture);
                            return columns;
                        }));
            }
            // The classifier root is checked again after the last target, so a classifier whose
            // rootSha256 changed during the run fails the capture.
            result = chain.thenApply(columns -> {
                requireClassifierRoot(context.descriptor(), context.classifier());
                return new CapturedExactTerrainSource(
                        context.descriptor(),
                        plan.readClosureRootSha256(),
                        readClosure.coverage(),
                        columns.facts,
                        columns.states);
            });
        } catch (RuntimeException e) {
            // Only a failure while building the chain reaches here; clearing the flag keeps later
            // calls from being locked out.
            inFlight.set(false);
            throw e;
        }
        // A separate future is returned so the flag is already cleared before anything chained on
        // it runs, letting a caller start the next capture from its completion handler.
        CompletableFuture<CapturedExactTerrainSource> completion = new CompletableFuture<>();
        result.whenComplete((source, failure) -> {
            inFlight.set(false);
            if (failure != null) {
                completion.completeExceptionally(failure);
            } else {
                completion.complete(source);
            }
        });
        return completion;
    }

    private CaptureContext captureContext(
            ServerLevel level,
            DetachedTerrainCapturePreflight.Plan plan,
            ExactTerrainCellClassifier classifier) {
        ServerLevel checkedLevel = Objects.requireNonNull(level, "level");
        ExactTerrainCellClassifier checkedClassifier = Objects.requireNonNull(classifier, "classifier");
        MinecraftServer server = Objects.requireNonNull(checkedLevel.getServer(), "server");
        // Generation inputs are read from the live level here, so the call must start on the
        // server thread; later stages run on the stage executor.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Detached terrain capture must be initiated on the server thread");
        }
        ExactTerrainSourceDescriptor descriptor = plan.sourceDescriptor();
        if (descriptor.worldSeed() != checkedLevel.getSeed()) {
            throw new IllegalArgumentException("Exact terrain world-seed binding differs");
        }
        String dimension = checkedLevel.dimension().location().toString();
        if (!descriptor.dimensionId().equals(dimension)) {
            throw new IllegalArgumentException("Exact terrain dimension binding differs");
        }
        // The exclusive top is min build height plus height, e.g. -64 + 384 = 320; addExact throws
        // instead of wrapping on overflow.
        int maximum = Math.addExact(checkedLevel.getMinBuildHeight(), checkedLevel.getHeight());
        if (descriptor.minimumY() != checkedLevel.getMinBuildHeight() || descriptor.maximumYExclusive() != maximum) {
            throw new IllegalArgumentException("Exact terrain vertical binding differs");
        }
        requireClassifierRoot(descriptor, checkedClassifier);
        // Generator and structure manager are passed through MinecraftTerrainCaptureCapability's
        // require checks before any stage uses them.
        NoiseBasedChunkGenerator generator = MinecraftTerrainCaptureCapability.requireGenerator(checkedLevel.getChunkSource().getGenerator());
        StructureManager structureManager = checkedLevel.structureManager();
        MinecraftTerrainCaptureCapability.requireStructureManager(structureManager);
        RandomState randomState = checkedLevel.getChunkSource().randomState();
        Registry<Biome> biomeRegistry = checkedLevel.registryAccess()
                .registryOrThrow(Registries.BIOME);
        // The biome registry serves both surface building and ProtoChunk biome container creation,
        // the level's biome manager is reused for carvers, and a fresh neighbour cache means
        // snapshots live only as long as this capture.
        return new CaptureContext(
                checkedLevel,
                generator,
                randomState,
                generator.getBiomeSource(),
                structureManager,
                biomeRegistry,
                biomeRegistry,
                LevelHeightAccessor.create(checkedLevel.getMinBuildHeight(), checkedLevel.getHeight()),
                checkedLevel.getBiomeManager(),
                checkedLevel.getSeed(),
                descriptor,
                checkedClassifier,
                newCompletedNeighborBiomeCache());
    }

    private CompletableFuture<TargetCapture> captureTarget(
            CaptureContext context, DetachedTerrainCapturePreflight.TargetWork target) {
        // Each target gets its own detached cache, so chunks generated for one target reach
        // another only through the biome snapshot cache.
        DetachedTarget detached = newDetachedTarget(context, target.chunk());
        return prepareSurfaceBiomes(context, detached)
                .thenCompose(prepared -> {
                    StrictDetachedWorldGenRegion region = prepared.region(context, ChunkStatus.NOISE);
                    StructureManager structureManager = prepared.structureManager(context, region);
                    // NOISE uses no blender, and the chunk the generator returns must be the same
                    // center instance.
                    return context.generator().fillFromNoise(
                            Blender.empty(),
                            context.randomState(),
                            structureManager,
                            prepared.center());
                })
                .thenApplyAsync(center -> {
                    requireSameCenter(detached.center(), center, "NOISE");
                    detached.center().setPersistedStatus(ChunkStatus.NOISE);
                    buildSurface(context, detached);
                    carve(context, detached);
                    return classify(context, detached.center(), target.columns());
                }, stageExecutor);
    }

    /// Brings the 3×3 chunks around the target to BIOMES before the SURFACE stage.
    /// Neighbours are restored from the completed-biome snapshot cache when one is present and
    /// otherwise generated and remembered; the center target always generates fresh.
    private static CompletableFuture<DetachedTarget> prepareSurfaceBiomes(
            CaptureContext context,
            DetachedTarget detached) {
        // The nine chunks are processed strictly one after another in surfaceBiomeChunks order,
        // each step composed on the previous.
        CompletableFuture<DetachedTarget> chain = CompletableFuture.completedFuture(detached);
        for (ChunkPos position : surfaceBiomeChunks(detached.center().getPos())) {
            chain = chain.thenCompose(current -> {
                DetachedGenerationChunkHolder holder = current.cache().get(position.x, position.z);
                ProtoChunk chunk = (ProtoChunk) holder.detachedChunk();
                // Every chunk must still be as newDetachedTarget built it: no structure starts or
                // references, no blending data and no upgrade in progress.
                if (!chunk.getAllStarts().isEmpty()
                        || !chunk.getAllReferences().isEmpty()
                        || chunk.getBlendingData() != null
                        || chunk.isUpgrading()) {
                    throw new IllegalStateException("Detached biome input is not fresh and structure-free");
                }
                boolean target = position.equals(current.center().getPos());
                // A neighbour whose position already has a snapshot is restored and skipped; the
                // center never consults the cache, so the captured chunk always gets freshly
                // generated biomes.
                if (!target && restoreCompletedNeighborBiomes(
                        context.completedNeighborBiomes(),
                        chunk,
                        context.randomState().sampler())) {
                    return CompletableFuture.completedFuture(current);
                }
                // Neighbours start at STRUCTURE_STARTS and are raised here to
                // STRUCTURE_REFERENCES, the status the center already has, before the BIOMES step
                // runs on them.
                chunk.setPersistedStatus(ChunkStatus.STRUCTURE_REFERENCES);
                StrictDetachedWorldGenRegion region = current.region(context, ChunkStatus.BIOMES, chunk);
                return context.generator()
                        .createBiomes(
                                context.randomState(),
                                Blender.empty(),
                                current.structureManager(context, region),
                                chunk)
                        .thenApply(complete -> {
                            requireSameCenter(chunk, complete, "BIOMES");
                            chunk.setPersistedStatus(ChunkStatus.BIOMES);
                            // The center is never stored, so the cache only ever holds neighbour
                            // results.
                            if (!target) {
                                rememberCompletedNeighborBiomes(context.completedNeighborBiomes(), chunk);
                            }
                            return current;
                        });
            });
        }
        return chain;
    }

    static Map<Long, List<Holder<Biome>>> newCompletedNeighborBiomeCache() {
        // The third argument selects access order, so a get in restore moves an entry to the end
        // and iteration starts at the least recently used one; the eviction in
        // rememberCompletedNeighborBiomes is therefore LRU.
        return new LinkedHashMap<>(256, 0.75F, true);
    }

    static void rememberCompletedNeighborBiomes(
            Map<Long, List<Holder<Biome>>> cache,
            ProtoChunk completed) {
        Objects.requireNonNull(cache, "completed neighbour biome cache");
        Objects.requireNonNull(completed, "completed neighbour biome origin");
        // Only BIOMES-status chunks may be stored, so a snapshot never holds biomes from an
        // unfinished or later stage.
        if (completed.getPersistedStatus() != ChunkStatus.BIOMES) {
            throw new IllegalArgumentException("Only a completed BIOMES neighbour can enter the snapshot cache");
        }
        List<Holder<Biome>> biomes = snapshotBiomes(completed);
        long position = ChunkPos.asLong(completed.getPos().x, completed.getPos().z);
        // Every read and write locks the map, since in access order even get reorders entries.
        synchronized (cache) {
            cache.put(position, biomes);
            // Removing one eldest entry per put suffices because a put adds at most one; replacing
            // an existing key leaves the size unchanged and evicts nothing.
            if (cache.size() > MAX_COMPLETED_NEIGHBOR_BIOME_SNAPSHOTS) {
                Iterator<Long> iterator = cache.keySet().iterator();
                iterator.next();
                iterator.remove();
            }
        }
    }

    /**
     * Restores a previously completed neighbouring BIOMES result from the cache.
     * The target must be
     * `STRUCTURE_STARTS` with no structure starts, references, blending data or upgrade state.
     * Returns false when no snapshot is cached for the target's position.
     */
    static boolean restoreCompletedNeighborBiomes(
            Map<Long, List<Holder<Biome>>> cache,
            ProtoChunk target,
            Climate.Sampler sampler) {
        Objects.requireNonNull(cache, "completed neighbour biome cache");
        Objects.requireNonNull(target, "fresh neighbour biome target");
        Objects.requireNonNull(sampler, "biome sampler");
        // The freshness check comes before the lookup, so a non-fresh target throws even when no
        // snapshot exists.
        if (target.getPersistedStatus() != ChunkStatus.STRUCTURE_STARTS
                || !target.getAllStarts().isEmpty()
                || !target.getAllReferences().isEmpty()
                || target.getBlendingData() != null
                || target.isUpgrading()) {
            throw new IllegalArgumentException("A cached biome snapshot requires a fresh structure-free neighbour");
        }
        List<Holder<Biome>> biomes;
        synchronized (cache) {
            biomes = cache.get(ChunkPos.asLong(target.getPos().x, target.getPos().z));
        }
        if (biomes == null) {
            return false;
        }
        // The snapshot is written through fillBiomesFromNoise, then the status advances as if
        // createBiomes had run.
        restoreBiomeSnapshot(target, sampler, biomes);
        target.setPersistedStatus(ChunkStatus.BIOMES);
        return true;
    }

    static int completedNeighborBiomeCacheSize(Map<Long, List<Holder<Biome>>> cache) {
        Objects.requireNonNull(cache, "completed neighbour biome cache");
        synchronized (cache) {
            return cache.size();
        }
    }

    /**
     * Cells are listed by section, then x, then y, then z within each 4×4×4 cube, the order
     * restoreBiomeSnapshot's index relies on; 24 sections give 24 × 64 = 1536 entries.
     */
    private static List<Holder<Biome>> snapshotBiomes(ProtoChunk chunk) {
        int expected = Math.multiplyExact(chunk.getSectionsCount(), BIOMES_PER_SECTION);
        ArrayList<Holder<Biome>> biomes = new ArrayList<>(expected);
        for (int relativeSection = 0; relativeSection < chunk.getSectionsCount(); relativeSection++) {
            PalettedContainerRO<Holder<Biome>> container = chunk.getSection(relativeSection).getBiomes();
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    for (int z = 0; z < 4; z++) {
                        // A null cell aborts the snapshot rather than storing a gap.
                        biomes.add(Objects.requireNonNull(container.get(x, y, z), "completed neighbour biome"));
                    }
                }
            }
        }
        if (biomes.size() != expected) {
            throw new IllegalStateException("Completed neighbour biome snapshot is incomplete");
        }
        return List.copyOf(biomes);
    }

    private static void restoreBiomeSnapshot(
            ProtoChunk target,
            Climate.Sampler sampler,
            List<Holder<Biome>> biomes) {
        // A snapshot from a chunk with a different section count is rejected before any cell is
        // written.
        int expected = Math.multiplyExact(target.getSectionsCount(), BIOMES_PER_SECTION);
        if (biomes.size() != expected) {
            throw new IllegalArgumentException("Cached neighbour biome snapshot has a different vertical extent");
        }
        ChunkPos position = target.getPos();
        // Origins are in quart (4-block) units: a chunk at x = 3 starts at block 48, which is
        // quart 12.
        int originX = QuartPos.fromBlock(position.getMinBlockX());
        int originZ = QuartPos.fromBlock(position.getMinBlockZ());
        int minimumSection = target.getMinSection();
        // The resolver receives absolute quart coordinates and ignores its climate sampler,
        // returning the cached cell instead.
        target.fillBiomesFromNoise((x, y, z, climateSampler) -> {
            int absoluteSection = QuartPos.toSection(y);
            int relativeSection = Math.subtractExact(absoluteSection, minimumSection);
            int relativeX = Math.subtractExact(x, originX);
            // For quart y -13, toSection gives section -4, whose first quart is -16, so relativeY
            // is 3.
            int relativeY = Math.subtractExact(y, QuartPos.fromSection(absoluteSection));
            int relativeZ = Math.subtractExact(z, originZ);
            // A coordinate outside this chunk's own cells throws instead of reading another slot
            // of the flat list.
            if (relativeSection < 0 || relativeSection >= target.getSectionsCount()
                    || relativeX < 0 || relativeX >= 4
                    || relativeY < 0 || relativeY >= 4
                    || relativeZ < 0 || relativeZ >= 4) {
                throw new IllegalStateException("Native biome restore requested an out-of-origin quart");
            }
            // Mirrors snapshot order: relativeSection 2, x 1, y 3, z 0 gives 128 + 16 + 12 + 0 =
            // 156.
            int index = relativeSection * BIOMES_PER_SECTION
                    + relativeX * 16
                    + relativeY * 4
                    + relativeZ;
            return biomes.get(index);
        }, sampler);
    }

    /**
     * Returns the nine chunk positions around center, first checking that the native SURFACE
     * step's dependency entry at distance 1 is BIOMES and any entry at distance 2 is before
     * BIOMES; otherwise the fixed 3×3 would not match and it throws.
     */
    static List<ChunkPos> surfaceBiomeChunks(ChunkPos center) {
        Objects.requireNonNull(center, "detached surface center");
        DetachedTerrainCapturePreflight.requireValidHalo(center.x, center.z);
        ChunkDependencies dependencies =
                ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.SURFACE).directDependencies();
        if (dependencies.size() <= 1
                || dependencies.get(1) != ChunkStatus.BIOMES
                || dependencies.size() > 2 && dependencies.get(2).isOrAfter(ChunkStatus.BIOMES)) {
            throw new IllegalStateException("Native surface biome dependency radius changed");
        }
        // Positions run x outer and z inner, from (-1, -1) to (1, 1).
        ArrayList<ChunkPos> positions = new ArrayList<>(9);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                positions.add(new ChunkPos(Math.addExact(center.x, x), Math.addExact(center.z, z)));
            }
        }
        return List.copyOf(positions);
    }

    private static void buildSurface(CaptureContext context, DetachedTarget detached) {
        StrictDetachedWorldGenRegion region = detached.region(context, ChunkStatus.SURFACE);
        StructureManager structureManager = detached.structureManager(context, region);
        // When debugVoidTerrain holds for this position, surface building is skipped but the
        // status still advances, so carving runs either way.
        if (!SharedConstants.debugVoidTerrain(detached.center().getPos())) {
            context.generator().buildSurface(
                    detached.center(),
                    new WorldGenerationContext(context.generator(), region),
                    context.randomState(),
                    structureManager,
                    region.getBiomeManager(),
                    context.biomeRegistry(),
                    Blender.empty());
        }
        detached.center().setPersistedStatus(ChunkStatus.SURFACE);
    }

    private static void carve(CaptureContext context, DetachedTarget detached) {
        StrictDetachedWorldGenRegion region = detached.region(context, ChunkStatus.CARVERS);
        StructureManager structureManager = detached.structureManager(context, region);
        // The factory throws, so this only passes if the NoiseChunk left on the center by NOISE is
        // still present; a missing one fails the stage instead of being recreated.
        detached.center().getOrCreateNoiseChunk(access -> {
            throw new IllegalStateException("Detached CARVERS stage lost its no-blending NoiseChunk");
        });
        // Every holder in the cache, not only the 3×3, must lack blending data and old noise
        // generation.
        detached.cache().forEach(holder -> {
            if (holder.detachedChunk().getBlendingData() != null || holder.detachedChunk().isOldNoiseGeneration()) {
                throw new IllegalStateException("Detached CARVERS halo unexpectedly contains blending data");
            }
        });
        Blender.addAroundOldChunksCarvingMaskFilter(region, detached.center());
        // Only the AIR carving step is applied, using the level's seed and biome manager.
        context.generator().applyCarvers(
                region,
                context.seed(),
                context.randomState(),
                context.carverBiomeManager(),
                structureManager,
                detached.center(),
                GenerationStep.Carving.AIR);
        detached.center().setPersistedStatus(ChunkStatus.CARVERS);
    }

    /**
     * Reads every requested cell of the center chunk in interval order, recording a palette index
     * and classifier facts per cell.
     */
    private static TargetCapture classify(
            CaptureContext context,
            ProtoChunk chunk,
            List<DetachedTerrainCapturePreflight.ColumnWork> columns) {
        TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> facts = new TreeMap<>();
        TreeMap<ExactTerrainPatch.ColumnPosition, int[]> stateIdentifiers = new TreeMap<>();
        StatePalette states = new StatePalette();
        for (DetachedTerrainCapturePreflight.ColumnWork column : columns) {
            ArrayList<ExactTerrainPatch.CellFacts> columnFacts = new ArrayList<>();
            // The cell count is the sum over intervals; toIntExact throws if it does not fit an
            // int, and the range 1 to 8,388,608 rejects empty or oversize columns before the array
            // is allocated.
            int count = Math.toIntExact(column.intervals().stream()
                    .mapToLong(ExactTerrainPatch.YInterval::cellCount)
                    .sum());
            if (count < 1 || count > 8_388_608) {
                throw new IllegalArgumentException("Captured state column exceeds the exact cell budget");
            }
            int[] columnStates = new int[count];
            // cursor advances once per cell, so intervals [0, 3) and [10, 12) fill slots 0 to 2,
            // then 3 and 4.
            int cursor = 0;
            for (ExactTerrainPatch.YInterval interval : column.intervals()) {
                for (int y = interval.minimumY(); y < interval.maximumYExclusive(); y++) {
                    BlockPos position = new BlockPos(column.position().x(), y, column.position().z());
                    BlockState state = chunk.getBlockState(position);
                    FluidState fluid = chunk.getFluidState(position);
                    columnStates[cursor++] = states.index(state, fluid);
                    columnFacts.add(Objects.requireNonNull(
                            context.classifier().classify(chunk, position, state, fluid),
                            "exact terrain classifier facts"));
                }
            }
            facts.put(column.position(), List.copyOf(columnFacts));
            stateIdentifiers.put(column.position(), columnStates);
        }
        // All columns of one target share one immutable palette, and each ColumnData refers to
        // that same list.
        List<CapturedExactBlockStates.StatePair> palette = List.copyOf(states.entries);
        TreeMap<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData> columnStates = new TreeMap<>();
        stateIdentifiers.forEach((position, identifiers) -> columnStates.put(
                position,
                new CapturedExactBlockStates.ColumnData(palette, identifiers)));
        return new TargetCapture(Map.copyOf(facts), Map.copyOf(columnStates), palette);
    }

    /**
     * Serializes a palette entry: the block state via BlockStateParser.serialize and the fluid as
     * its registry id plus bracketed property tokens, or the bare id when there are none.
     */
    static CapturedExactBlockStates.StatePair captureState(BlockState state, FluidState fluid) {
        Objects.requireNonNull(state, "captured block state");
        Objects.requireNonNull(fluid, "captured fluid state");
        // The fluid must be the very instance the block state reports, so the block state alone
        // determines its pair.
        if (state.getFluidState() != fluid) {
            throw new IllegalArgumentException("Captured block/fluid state identities disagree");
        }
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        ResourceLocation fluidId = BuiltInRegistries.FLUID.getKey(fluid.getType());
        // Both owners must round-trip through their built-in registries, so the written ids
        // resolve back to the same block and fluid type.
        if (blockId == null || fluidId == null
                || BuiltInRegistries.BLOCK.get(blockId) != state.getBlock()
                || BuiltInRegistries.FLUID.get(fluidId) != fluid.getType()) {
            throw new IllegalArgumentException("Captured state has an unregistered owner");
        }
        // Tokens are sorted so equal fluid states give the same string regardless of property
        // order; tokens b and a give id[a,b].
        List<String> tokens = Port211.values((StateHolder<?, ?>) fluid).stream()
                .map(Object::toString)
                .sorted()
                .toList();
        String fluidName = fluidId + (tokens.isEmpty() ? "" : "[" + String.join(",", tokens) + "]");
        return new CapturedExactBlockStates.StatePair(BlockStateParser.serialize(state), fluidName);
    }

    /**
     * Per-target palette keyed by BlockState identity; because index requires the fluid to be the
     * state's own, the block state suffices as the key.
     */
    private static final class StatePalette {
        private final IdentityHashMap<BlockState, Integer> ids = new IdentityHashMap<>();
        private final List<CapturedExactBlockStates.StatePair> entries = new ArrayList<>();

        private int index(BlockState state, FluidState fluid) {
            if (state.getFluidState() != fluid) {
                throw new IllegalArgumentException("Captured block/fluid state identities disagree");
            }
            Integer existing = ids.get(state);
            if (existing != null) {
                return existing;
            }
            // Indices run from 0 to 65535, so a 65537th distinct state is rejected.
            if (entries.size() >= 65536) {
                throw new IllegalArgumentException("Observed state palette budget exceeded");
            }
            int index = entries.size();
            entries.add(NativeMinecraftDetachedTerrainCapture.captureState(state, fluid));
            ids.put(state, index);
            return index;
        }
    }

    /**
     * One target's output: facts and state columns keyed by column position, plus the palette the
     * columns index into.
     */
    private record TargetCapture(
            Map<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> facts,
            Map<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData> states,
            List<CapturedExactBlockStates.StatePair> palette) {}

    /**
     * Accumulates all targets of one capture; its maps are only touched from the sequential chain
     * in capture.
     */
    private static final class CaptureColumns {
        private final TreeMap<ExactTerrainPatch.ColumnPosition, List<ExactTerrainPatch.CellFacts>> facts = new TreeMap<>();
        private final TreeMap<ExactTerrainPatch.ColumnPosition, CapturedExactBlockStates.ColumnData> states = new TreeMap<>();
        /**
         * Distinct serialized pairs across all targets, counted by value because each target has
         * its own palette; capped at 65536.
         */
        private final HashSet<CapturedExactBlockStates.StatePair> observedStates = new HashSet<>();

        private void add(TargetCapture target) {
            // A target must report facts and states for exactly the same columns.
            if (!target.facts().keySet().equals(target.states().keySet())) {
                throw new IllegalStateException("Detached target facts/state columns differ");
            }
            for (CapturedExactBlockStates.StatePair state : target.palette()) {
                observedStates.add(state);
                if (observedStates.size() > 65536) {
                    throw new IllegalArgumentException("Aggregate captured state palette budget exceeded");
                }
            }
            target.facts().forEach((position, columnFacts) -> {
                // A column already captured by an earlier target fails the capture; states is only
                // updated after facts accepted the position.
                if (facts.putIfAbsent(position, columnFacts) != null
                        || states.putIfAbsent(position, target.states().get(position)) != null) {
                    throw new IllegalStateException("Detached capture produced a duplicate column");
                }
            });
        }
    }

    /**
     * Per-capture inputs gathered on the server thread; completedNeighborBiomes is the only
     * mutable part shared between targets.
     */
    private record CaptureContext(
            ServerLevel level,
            NoiseBasedChunkGenerator generator,
            RandomState randomState,
            BiomeSource biomeSource,
            StructureManager rootStructureManager,
            Registry<Biome> biomeRegistry,
            Registry<Biome> containerFactory,
            LevelHeightAccessor heightAccessor,
            BiomeManager carverBiomeManager,
            long seed,
            ExactTerrainSourceDescriptor descriptor,
            ExactTerrainCellClassifier classifier,
            Map<Long, List<Holder<Biome>>> completedNeighborBiomes) {}

    /**
     * One target's detached chunk cache and the center ProtoChunk taken from it.
     */
    private record DetachedTarget(
            StaticCache2D<DetachedGenerationChunkHolder> cache,
            ProtoChunk center) {
        StrictDetachedWorldGenRegion region(CaptureContext context, ChunkStatus targetStatus) {
            return region(context, targetStatus, center);
        }

        @SuppressWarnings("unchecked")
        StrictDetachedWorldGenRegion region(
                CaptureContext context,
                ChunkStatus targetStatus,
                ChunkAccess origin) {
            ChunkPos originPosition = origin.getPos();
            // The origin must be the exact chunk instance the cache owns at its position, so a
            // region never roots at an outside chunk.
            if (cache.get(originPosition.x, originPosition.z).detachedChunk() != origin) {
                throw new IllegalArgumentException("Detached stage center is not an owned cache chunk");
            }
            ChunkStep step = ChunkPyramid.GENERATION_PYRAMID.getStepTo(targetStatus);
            // The region only reads the cache, so the holders may be viewed as their supertype.
            return new StrictDetachedWorldGenRegion(
                    context.level(), (StaticCache2D<GenerationChunkHolder>) (StaticCache2D<?>) cache, step, origin,
                    context.biomeSource(), context.randomState());
        }

        StructureManager structureManager(CaptureContext context, WorldGenRegion region) {
            StructureManager structureManager = context.rootStructureManager().forWorldGenRegion(region);
            // An exact class match rejects any subclass the root manager might return.
            if (structureManager.getClass() != StructureManager.class) {
                throw new IllegalStateException("Detached structure manager is not the native region-rooted type");
            }
            return structureManager;
        }
    }

    /**
     * The cache reaches 8 chunks each way from the target, giving 17 × 17 = 289 new ProtoChunks
     * with empty upgrade data and no blending data.
     */
    private static DetachedTarget newDetachedTarget(CaptureContext context, ChunkPos target) {
        StaticCache2D<DetachedGenerationChunkHolder> cache = StaticCache2D.create(
                target.x,
                target.z,
                8,
                (x, chunkZ) -> {
                    ProtoChunk chunk = new ProtoChunk(
                            new ChunkPos(x, chunkZ),
                            UpgradeData.EMPTY,
                            context.heightAccessor(),
                            context.containerFactory(),
                            null);
                    // The center starts one status further at STRUCTURE_REFERENCES; neighbours
                    // stay at STRUCTURE_STARTS, the status restoreCompletedNeighborBiomes
                    // requires.
                    chunk.setPersistedStatus(x == target.x && chunkZ == target.z
                            ? ChunkStatus.STRUCTURE_REFERENCES
                            : ChunkStatus.STRUCTURE_STARTS);
                    return new DetachedGenerationChunkHolder(chunk);
                });
        DetachedGenerationChunkHolder center = cache.get(target.x, target.z);
        return new DetachedTarget(cache, (ProtoChunk) center.detachedChunk());
    }

    private static void requireSameCenter(ProtoChunk expected, ChunkAccess actual, String stage) {
        // Compared by identity, so a stage that returns a different chunk object fails even if its
        // contents match.
        if (actual != expected) {
            throw new IllegalStateException("Detached " + stage + " stage replaced its center ProtoChunk");
        }
    }

    private static void requireClassifierRoot(
            ExactTerrainSourceDescriptor descriptor, ExactTerrainCellClassifier classifier) {
        String classifierRoot = Objects.requireNonNull(classifier.rootSha256(), "classifier root SHA-256");
        if (!descriptor.classifierRootSha256().equals(classifierRoot)) {
            throw new IllegalArgumentException("Exact terrain classifier-root binding differs");
        }
    }

}

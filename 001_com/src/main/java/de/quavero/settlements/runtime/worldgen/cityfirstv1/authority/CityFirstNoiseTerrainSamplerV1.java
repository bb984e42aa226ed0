/*
 * Turns Minecraft noise generator settings into per-column terrain summaries: surface height,
 * ocean floor, hydrology class, dryness and water depth. It does this by driving a NoiseChunk
 * through its interpolation calls without generating a real chunk. Single queries scan one block
 * column from the top of the fitted noise range. Aligned rectangles are cut into 16-by-16 tiles,
 * and each tile is scanned cell by cell, stopping early once every column in a cell is resolved.
 * Both paths feed the same private deriveColumn projection. Atomic counters record the work done
 * by each path, and workCounters reads them out.
 */
package de.quavero.settlements.runtime.worldgen.cityfirstv1.authority;

import de.quavero.settlements.runtime.worldgen.cityfirstv1.planner.CityFirstTerrainSamplerV1;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.material.Fluids;

/** Exact NoiseChunk backed terrain authority for City-First planning batches. */
public final class CityFirstNoiseTerrainSamplerV1 implements CityFirstTerrainSamplerV1 {
    /**
     * Tile edge in blocks; rectangle batches and chunk batches are both cut into tiles of this
     * width.
     */
    private static final int CHUNK_WIDTH = 16;
    /**
     * Upper bound on tiles per rectangle batch; 256 tiles is 16 by 16 tiles, a 256-by-256 block
     * area, and larger requests use the interface fallback.
     */
    private static final int MAX_RECTANGLE_BATCH_TILES = 256;
    /**
     * Used in place of states that lie outside the build range or were never visited during a
     * scan.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /**
     * Contributes zero density at every point and reports a [0, 0] range, so the sampled density
     * carries no beardifier term.
     */
    private static final DensityFunctions.BeardifierOrMarker NO_BEARDIFIER =
        new DensityFunctions.BeardifierOrMarker() {
            @Override
            public double compute(final DensityFunction.FunctionContext functionContext) {
                return 0.0D;
            }

            @Override
            public void fillArray(final double[] values, final DensityFunction.ContextProvider contextProvider) {
                Arrays.fill(values, 0.0D);
            }

            @Override
            public double minValue() {
                return 0.0D;
            }

            @Override
            public double maxValue() {
                return 0.0D;
            }
        };

    private final SnapshotV1 snapshot;
    private final LevelHeightAccessor heightAccessor;
    private final AtomicLong heightEquivalentColumnQueries = new AtomicLong();
    private final AtomicLong heightEquivalentDensityStateEvaluations = new AtomicLong();
    private final AtomicLong fullColumnQueries = new AtomicLong();
    private final AtomicLong fullColumnDensityStateEvaluations = new AtomicLong();

    /** Creates the sampler from a generator/noise snapshot and its half-open build range. */
    public CityFirstNoiseTerrainSamplerV1(final SnapshotV1 snapshot) {
        // The height accessor is built once here and reused by every query, so all noise settings
        // get clamped to the same build range.
        this.snapshot = Objects.requireNonNull(snapshot, "terrain input snapshot");
        this.heightAccessor = LevelHeightAccessor.create(snapshot.minimumY(), snapshot.height());
    }

    /** Returns the input snapshot used by this sampler. */
    public SnapshotV1 snapshot() {
        return this.snapshot;
    }

    @Override
    public ColumnV1 sample(final int blockX, final int blockZ) {
        // Always scans the whole fitted column from top to bottom, with no early stop.
        final ColumnV1 sampled = sampleSingleColumn(
            this.snapshot.generatorSettings(),
            this.heightAccessor,
            this.snapshot.randomState(),
            blockX,
            blockZ
        );
        // A single query is charged the full fitted noise height, because sampleSingleColumn
        // evaluates one state per Y level of that range.
        this.fullColumnQueries.incrementAndGet();
        this.fullColumnDensityStateEvaluations.addAndGet(this.snapshot.generatorSettings().noiseSettings()
            .clampToHeightAccessor(this.heightAccessor).height());
        return sampled;
    }

    @Override
    public void sampleRectangle(
        final int minimumX,
        final int minimumZ,
        final int maximumX,
        final int maximumZ,
        final int step,
        final ColumnSinkV1 sink
    ) {
        // Widths are computed in long so that a span near the full int range cannot overflow; for
        // example, minimumX = 32 and maximumX = 63 give widthX = 32, which is two tiles.
        Objects.requireNonNull(sink, "terrain column sink");
        final long widthX = (long) maximumX - (long) minimumX + 1L;
        final long widthZ = (long) maximumZ - (long) minimumZ + 1L;
        // Uses the same clamped settings that sampleBlockColumnSummaries derives, so this precheck
        // and the later batch agree on cell width.
        final NoiseSettings fittedNoiseSettings = this.snapshot.generatorSettings().noiseSettings()
            .clampToHeightAccessor(this.heightAccessor);
        final int finalCellWidth = fittedNoiseSettings.getCellWidth();
        // The fast path runs only for step 1, a non-empty area, a cell-aligned origin and whole
        // 16-block widths, with supported settings and at most 256 tiles. Otherwise the interface
        // default handles the request, and the counters are not touched here. The origin needs
        // cell alignment but not chunk alignment.
        if (
            step != 1
                || widthX <= 0L
                || widthZ <= 0L
                || finalCellWidth <= 0
                || Math.floorMod(minimumX, finalCellWidth) != 0
                || Math.floorMod(minimumZ, finalCellWidth) != 0
                || widthX % CHUNK_WIDTH != 0L
                || widthZ % CHUNK_WIDTH != 0L
                || !supportsExactChunkBatch(fittedNoiseSettings)
                || Math.multiplyExact(widthX / CHUNK_WIDTH, widthZ / CHUNK_WIDTH) > MAX_RECTANGLE_BATCH_TILES
        ) {
            CityFirstTerrainSamplerV1.super.sampleRectangle(minimumX, minimumZ, maximumX, maximumZ, step, sink);
            return;
        }
        // These conversions cannot fail here: the tile product was already bounded by 256 in the
        // check above.
        final int chunkCountX = Math.toIntExact(widthX / CHUNK_WIDTH);
        final int chunkCountZ = Math.toIntExact(widthZ / CHUNK_WIDTH);
        // Tiles are stored flat in X-major order at batchX * chunkCountZ + batchZ; each entry
        // holds 256 columns indexed localX * 16 + localZ.
        final ColumnV1[][] batchColumns = new ColumnV1[Math.multiplyExact(chunkCountX, chunkCountZ)][];
        // This sums the states actually read, which can be fewer than the full height per column
        // because the batch scan stops early.
        long batchDensityStateEvaluations = 0L;
        for (int batchX = 0; batchX < chunkCountX; batchX++) {
            for (int batchZ = 0; batchZ < chunkCountZ; batchZ++) {
                // Each tile starts 16 blocks further along from the rectangle origin; addExact
                // makes a tile origin past the int range fail instead of wrapping.
                final BatchResultV1 batchResult = sampleBlockColumnSummaries(
                    this.snapshot.generatorSettings(),
                    this.heightAccessor,
                    this.snapshot.randomState(),
                    Math.addExact(minimumX, Math.multiplyExact(batchX, CHUNK_WIDTH)),
                    Math.addExact(minimumZ, Math.multiplyExact(batchZ, CHUNK_WIDTH))
                );
                batchColumns[batchX * chunkCountZ + batchZ] = batchResult.columns();
                batchDensityStateEvaluations = Math.addExact(
                    batchDensityStateEvaluations,
                    batchResult.densityStateEvaluations()
                );
            }
        }
        // Counters are added only after every tile succeeded, so a failing tile leaves them
        // unchanged.
        this.heightEquivalentColumnQueries.addAndGet(Math.multiplyExact(widthX, widthZ));
        this.heightEquivalentDensityStateEvaluations.addAndGet(batchDensityStateEvaluations);
        // These loops have no exit condition in their headers. They exit by equality tests at the
        // bottom, so x and z never step past maximumX or maximumZ. This lets a rectangle end at
        // Integer.MAX_VALUE without addExact throwing.
        for (int x = minimumX; ; x = Math.addExact(x, 1)) {
            // Example with minimumX = 32: for x = 50, the offset is 18, which gives chunkX = 1 and
            // localX = 2.
            final int chunkX = Math.floorDiv(x - minimumX, CHUNK_WIDTH);
            final int localX = Math.floorMod(x - minimumX, CHUNK_WIDTH);
            for (int z = minimumZ; ; z = Math.addExact(z, 1)) {
                final int chunkZ = Math.floorDiv(z - minimumZ, CHUNK_WIDTH);
                final int localZ = Math.floorMod(z - minimumZ, CHUNK_WIDTH);
                // Columns go to the sink in X-major order, with Z varying fastest, the same order
                // the fallback implementation is given.
                sink.accept(
                    x,
                    z,
                    batchColumns[chunkX * chunkCountZ + chunkZ][localX * CHUNK_WIDTH + localZ]
                );
                if (z == maximumZ) {
                    break;
                }
            }
            if (x == maximumX) {
                return;
            }
        }
    }

    /** Projects one exact noise column to terrain, occupancy, and hydrology summaries. */
    static ColumnV1 deriveColumn(final NoiseColumn column, final int minimumY, final int maximumYExclusive) {
        // Builds the column summary from a fully materialized NoiseColumn, using the same rules as
        // the batch path.
        Objects.requireNonNull(column, "column");
        final DerivedHeightsV1 heights = deriveHeights(column, minimumY, maximumYExclusive);
        final int surfaceY = heights.surfaceY();
        final int oceanFloorY = heights.oceanFloorY();
        // No usable surface was found inside the range. That happens when nothing occupies the
        // column (surfaceY stays minimumY) or when the top build-range block is occupied (surfaceY
        // equals maximumYExclusive). The height is clamped into [minimumY, maximumYExclusive - 1],
        // and hydrology is UNKNOWN.
        if (surfaceY <= minimumY || surfaceY >= maximumYExclusive) {
            return new ColumnV1(
                Math.clamp(surfaceY, minimumY, maximumYExclusive - 1),
                minimumY,
                maximumYExclusive,
                HydrologyV1.UNKNOWN,
                false,
                false,
                0
            );
        }
        // surfaceY is one above the top occupied block. The states passed are that block, the one
        // under it, and the two above it; those out of range become AIR.
        return deriveColumn(
            minimumY,
            maximumYExclusive,
            surfaceY,
            oceanFloorY,
            column.getBlock(surfaceY - 1),
            surfaceY - 2 >= minimumY ? column.getBlock(surfaceY - 2) : AIR,
            column.getBlock(surfaceY),
            surfaceY + 1 >= maximumYExclusive ? AIR : column.getBlock(surfaceY + 1)
        );
    }

    /** Samples one block-aligned column from NoiseChunk without materializing a batch. */
    static ColumnV1 sampleSingleColumn(
        final NoiseGeneratorSettings generatorSettings,
        final LevelHeightAccessor heightAccessor,
        final RandomState randomState,
        final int blockX,
        final int blockZ
    ) {
        // Unlike the batch path, this check does not require minY to be a multiple of the cell
        // height, because floorDiv below absorbs any offset.
        Objects.requireNonNull(generatorSettings, "generator settings");
        Objects.requireNonNull(heightAccessor, "heightAccessor");
        Objects.requireNonNull(randomState, "randomState");
        final NoiseSettings fittedNoiseSettings = generatorSettings.noiseSettings().clampToHeightAccessor(heightAccessor);
        final int cellWidth = fittedNoiseSettings.getCellWidth();
        final int cellHeight = fittedNoiseSettings.getCellHeight();
        if (
            cellWidth <= 0
                || cellHeight <= 0
                || fittedNoiseSettings.height() <= 0
                || fittedNoiseSettings.height() % cellHeight != 0
        ) {
            throw new IllegalStateException("noise settings cannot sample one exact column");
        }
        // Example: minY = -64 and cellHeight = 8 give minimumCellY = -8, so cellY = 0 and localY =
        // 0 map to actualY = -64.
        final int cellCountY = Math.floorDiv(fittedNoiseSettings.height(), cellHeight);
        final int minimumCellY = Math.floorDiv(fittedNoiseSettings.minY(), cellHeight);
        // Snaps the chunk origin down to the enclosing cell; floorMod keeps negative coordinates
        // right, e.g. blockX = -3 with cellWidth 4 gives startX = -4 and xInsideCell = 0.25.
        final int startX = blockX - Math.floorMod(blockX, cellWidth);
        final int startZ = blockZ - Math.floorMod(blockZ, cellWidth);
        final double xInsideCell = (double) Math.floorMod(blockX, cellWidth) / cellWidth;
        final double zInsideCell = (double) Math.floorMod(blockZ, cellWidth) / cellWidth;
        // Indexed from the fitted minY upward, so index cellY * cellHeight + localY matches the
        // NoiseColumn built below.
        final BlockState[] columnStates = new BlockState[fittedNoiseSettings.height()];
        // A one-cell-wide chunk is enough, because only the cell containing the requested column
        // is interpolated.
        final ReadableNoiseChunk noiseChunk = new ReadableNoiseChunk(
            1,
            randomState,
            startX,
            startZ,
            fittedNoiseSettings,
            NO_BEARDIFIER,
            generatorSettings,
            createFluidPicker(generatorSettings),
            Blender.empty()
        );
        // NoiseChunk interpolation requires this call order: initialize, advance to a cell X,
        // select a cell Y/Z, then update Y, X and Z before reading. Only one cell X is visited, so
        // slices are never swapped.
        noiseChunk.initializeForFirstCellX();
        try {
            noiseChunk.advanceCellX(0);
            // The scan runs top-down, from the highest cell and the highest block in each cell,
            // matching how the interpolators step through Y.
            for (int cellY = cellCountY - 1; cellY >= 0; cellY--) {
                noiseChunk.selectCellYZ(cellY, 0);
                for (int localY = cellHeight - 1; localY >= 0; localY--) {
                    final int actualY = (minimumCellY + cellY) * cellHeight + localY;
                    noiseChunk.updateForY(actualY, (double) localY / cellHeight);
                    noiseChunk.updateForX(blockX, xInsideCell);
                    noiseChunk.updateForZ(blockZ, zInsideCell);
                    final BlockState sampledState = noiseChunk.readState();
                    // A null interpolated state is treated as the generator's default block.
                    columnStates[cellY * cellHeight + localY] =
                        sampledState == null ? generatorSettings.defaultBlock() : sampledState;
                }
            }
        } finally {
            // Runs even if sampling throws, so interpolation is always ended.
            noiseChunk.stopInterpolation();
        }
        // The heights are measured against the build range, not the noise range; any Y outside the
        // materialized states is left to NoiseColumn.getBlock.
        return deriveColumn(
            new NoiseColumn(fittedNoiseSettings.minY(), columnStates),
            heightAccessor.getMinBuildHeight(),
            Math.addExact(heightAccessor.getMaxBuildHeight() - 1, 1)
        );
    }

    /** Samples every column through one exact NoiseChunk cell/Y ordered traversal. */
    static ColumnV1[] sampleChunkColumns(
        final NoiseGeneratorSettings generatorSettings,
        final LevelHeightAccessor heightAccessor,
        final RandomState randomState,
        final int chunkX,
        final int chunkZ
    ) {
        // Returns 256 columns indexed localX * 16 + localZ, and discards the work count.
        return sampleChunkColumnSummaries(generatorSettings, heightAccessor, randomState, chunkX, chunkZ).columns();
    }

    /**
     * Converts chunk coordinates to block origins; multiplyExact rejects chunk indices whose block
     * origin would overflow.
     */
    private static BatchResultV1 sampleChunkColumnSummaries(
        final NoiseGeneratorSettings generatorSettings,
        final LevelHeightAccessor heightAccessor,
        final RandomState randomState,
        final int chunkX,
        final int chunkZ
    ) {
        return sampleBlockColumnSummaries(
            generatorSettings,
            heightAccessor,
            randomState,
            Math.multiplyExact(chunkX, CHUNK_WIDTH),
            Math.multiplyExact(chunkZ, CHUNK_WIDTH)
        );
    }

    /**
     * Fills one 16-by-16 tile starting at (startX, startZ) and returns its summaries along with
     * the number of states read. The origin must be cell-aligned, and it need not be
     * chunk-aligned.
     */
    private static BatchResultV1 sampleBlockColumnSummaries(
        final NoiseGeneratorSettings generatorSettings,
        final LevelHeightAccessor heightAccessor,
        final RandomState randomState,
        final int startX,
        final int startZ
    ) {
        Objects.requireNonNull(generatorSettings, "generator settings");
        Objects.requireNonNull(heightAccessor, "heightAccessor");
        Objects.requireNonNull(randomState, "randomState");
        final NoiseSettings fittedNoiseSettings = generatorSettings.noiseSettings().clampToHeightAccessor(heightAccessor);
        // Throws rather than falling back; callers such as sampleRectangle check the same
        // predicate first.
        if (!supportsExactChunkBatch(fittedNoiseSettings)) {
            throw new IllegalStateException("noise settings cannot fill one exact chunk batch");
        }
        final int cellWidth = fittedNoiseSettings.getCellWidth();
        final int cellHeight = fittedNoiseSettings.getCellHeight();
        if (Math.floorMod(startX, cellWidth) != 0 || Math.floorMod(startZ, cellWidth) != 0) {
            throw new IllegalArgumentException("noise summary tile origin is not cell-aligned");
        }
        // Example: cellWidth 4 gives 4 cells per tile edge, and that value is also passed as the
        // NoiseChunk cell count.
        final int cellsPerChunk = CHUNK_WIDTH / cellWidth;
        final int cellCountY = Math.floorDiv(fittedNoiseSettings.height(), cellHeight);
        final int minimumY = heightAccessor.getMinBuildHeight();
        // Exclusive top of the build range.
        final int maximumYExclusive = Math.addExact(heightAccessor.getMaxBuildHeight() - 1, 1);
        final int minimumCellY = Math.floorDiv(fittedNoiseSettings.minY(), cellHeight);
        final ReadableNoiseChunk noiseChunk = new ReadableNoiseChunk(
            cellsPerChunk,
            randomState,
            startX,
            startZ,
            fittedNoiseSettings,
            NO_BEARDIFIER,
            generatorSettings,
            createFluidPicker(generatorSettings),
            Blender.empty()
        );

        // The parallel arrays are indexed localX * 16 + localZ and hold each column's scan state
        // while the traversal moves across cells. previousState and previous2State are the states
        // one and two blocks above the current Y, which become the above-surface states when the
        // surface is hit.
        final int columns = CHUNK_WIDTH * CHUNK_WIDTH;
        final int[] surfaceY = new int[columns];
        final int[] oceanFloorY = new int[columns];
        final boolean[] surfaceFound = new boolean[columns];
        final boolean[] oceanFloorFound = new boolean[columns];
        final BlockState[] surfaceState = new BlockState[columns];
        final BlockState[] stateBelowSurface = new BlockState[columns];
        final BlockState[] stateAboveSurface = new BlockState[columns];
        final BlockState[] stateAboveSurface2 = new BlockState[columns];
        final BlockState[] previousState = new BlockState[columns];
        final BlockState[] previous2State = new BlockState[columns];
        final boolean[] complete = new boolean[columns];
        // When no occupied block is found, both heights stay at the bottom of the build range.
        Arrays.fill(surfaceY, minimumY);
        Arrays.fill(oceanFloorY, minimumY);
        // These are the vanilla worldgen heightmap tests. WORLD_SURFACE_WG counts any non-air
        // block, so water counts as surface. OCEAN_FLOOR_WG counts only motion-blocking blocks, so
        // it finds the floor under water.
        final Predicate<BlockState> surfaceOccupancy = Heightmap.Types.WORLD_SURFACE_WG.isOpaque();
        final Predicate<BlockState> oceanFloorOccupancy = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
        long densityStateEvaluations = 0L;
        // The calls follow NoiseChunk's required order: initialize once, advance per cell X,
        // select cell Y/Z, update Y, X and Z, read, and swap slices after each cell X.
        noiseChunk.initializeForFirstCellX();
        try {
            for (int cellOffsetX = 0; cellOffsetX < cellsPerChunk; cellOffsetX++) {
                noiseChunk.advanceCellX(cellOffsetX);
                for (int cellOffsetZ = 0; cellOffsetZ < cellsPerChunk; cellOffsetZ++) {
                    // Scanning a cell column stops once every block column in it has all summaries.
                    int remainingNoiseSubcolumns = Math.multiplyExact(cellWidth, cellWidth);
                    // The budget is per cell column of cellWidth² block columns. It resets for
                    // each cellOffsetZ, so one unresolved column keeps its whole cell column
                    // scanning downward.
                    for (int cellY = cellCountY - 1; cellY >= 0 && remainingNoiseSubcolumns > 0; cellY--) {
                        noiseChunk.selectCellYZ(cellY, cellOffsetZ);
                        for (int localY = cellHeight - 1; localY >= 0; localY--) {
                            // Example: minimumCellY = -8, cellHeight = 8, cellY = 47 and localY =
                            // 7 give actualY = 319.
                            final int actualY = (minimumCellY + cellY) * cellHeight + localY;
                            noiseChunk.updateForY(actualY, (double) localY / cellHeight);
                            for (int subX = 0; subX < cellWidth; subX++) {
                                final int localX = cellOffsetX * cellWidth + subX;
                                noiseChunk.updateForX(startX + localX, (double) subX / cellWidth);
                                for (int subZ = 0; subZ < cellWidth; subZ++) {
                                    final int localZ = cellOffsetZ * cellWidth + subZ;
                                    noiseChunk.updateForZ(startZ + localZ, (double) subZ / cellWidth);
                                    // Counts every state read, including reads for columns that
                                    // are already complete, because completion is only checked per
                                    // Y layer.
                                    final BlockState sampledState = noiseChunk.readState();
                                    densityStateEvaluations = Math.addExact(densityStateEvaluations, 1L);
                                    final BlockState state =
                                        sampledState == null ? generatorSettings.defaultBlock() : sampledState;
                                    // The block column's index inside the tile.
                                    final int arrayIndex = localX * CHUNK_WIDTH + localZ;
                                    // Only the first occupied block from the top counts. Its
                                    // neighbours above come from the rolling history, and a null
                                    // entry (the first or second Y read) stands for AIR.
                                    if (!surfaceFound[arrayIndex] && surfaceOccupancy.test(state)) {
                                        surfaceFound[arrayIndex] = true;
                                        surfaceY[arrayIndex] = Math.addExact(actualY, 1);
                                        surfaceState[arrayIndex] = state;
                                        stateAboveSurface[arrayIndex] = previousState[arrayIndex] == null
                                            ? AIR : previousState[arrayIndex];
                                        stateAboveSurface2[arrayIndex] = previous2State[arrayIndex] == null
                                            ? AIR : previous2State[arrayIndex];
                                    }
                                    // The ocean floor can be found at the same Y as the surface or
                                    // below it, never above it, because the scan runs top-down.
                                    if (!oceanFloorFound[arrayIndex] && oceanFloorOccupancy.test(state)) {
                                        oceanFloorFound[arrayIndex] = true;
                                        oceanFloorY[arrayIndex] = Math.addExact(actualY, 1);
                                    }
                                    // Catches the block two below surfaceY, i.e. one under the top
                                    // occupied block, on a later Y step.
                                    if (surfaceFound[arrayIndex] && actualY == surfaceY[arrayIndex] - 2) {
                                        stateBelowSurface[arrayIndex] = state;
                                    }
                                    // Shifts the rolling history after the checks above, so they
                                    // saw the states one and two blocks above this Y.
                                    previous2State[arrayIndex] = previousState[arrayIndex];
                                    previousState[arrayIndex] = state;
                                    // The below-surface state counts as known once it was read, or
                                    // when it would lie below the build range, so columns with
                                    // their surface at the very bottom can still complete.
                                    final boolean stagnationKnown = surfaceFound[arrayIndex]
                                        && (surfaceY[arrayIndex] - 2 < minimumY || stateBelowSurface[arrayIndex] != null);
                                    // Each column is counted at most once, so the budget reaches
                                    // zero exactly when all cellWidth² columns are complete.
                                    if (!complete[arrayIndex] && surfaceFound[arrayIndex]
                                        && oceanFloorFound[arrayIndex] && stagnationKnown) {
                                        complete[arrayIndex] = true;
                                        remainingNoiseSubcolumns--;
                                    }
                                }
                            }
                            // Stops the Y scan after this whole layer of the cell is read; the
                            // cellY loop condition then ends the cell column too.
                            if (remainingNoiseSubcolumns == 0) {
                                break;
                            }
                        }
                    }
                }
                // Must run once per cell X so the next advanceCellX sees this cell's far slice as
                // its near slice.
                noiseChunk.swapSlices();
            }
        } finally {
            noiseChunk.stopInterpolation();
        }

        // Columns that never found a surface, or whose surface is at either edge of the range, get
        // the same UNKNOWN placeholder as the NoiseColumn path. This keeps the two paths in
        // agreement.
        final ColumnV1[] result = new ColumnV1[columns];
        for (int index = 0; index < result.length; index++) {
            if (
                !surfaceFound[index]
                    || surfaceY[index] <= minimumY
                    || surfaceY[index] >= maximumYExclusive
            ) {
                result[index] = new ColumnV1(
                    Math.clamp(surfaceY[index], minimumY, maximumYExclusive - 1),
                    minimumY,
                    maximumYExclusive,
                    HydrologyV1.UNKNOWN,
                    false,
                    false,
                    0
                );
                continue;
            }
            // stateAboveSurface and stateAboveSurface2 are set whenever a surface was found, so
            // only stateBelowSurface can still be null here.
            result[index] = deriveColumn(
                minimumY,
                maximumYExclusive,
                surfaceY[index],
                oceanFloorY[index],
                surfaceState[index],
                stateBelowSurface[index] == null ? AIR : stateBelowSurface[index],
                stateAboveSurface[index],
                stateAboveSurface2[index]
            );
        }
        return new BatchResultV1(result, densityStateEvaluations);
    }

    /** Returns immutable cumulative terrain work counters. */
    public WorkCountersV1 workCounters() {
        // The four counters are read one at a time, so under concurrent sampling the values can
        // come from slightly different moments.
        return new WorkCountersV1(
            this.heightEquivalentColumnQueries.get(),
            this.heightEquivalentDensityStateEvaluations.get(),
            this.fullColumnQueries.get(),
            this.fullColumnDensityStateEvaluations.get()
        );
    }

    /** Returns whether one exact batch can be filled at this NoiseChunk cell resolution. */
    static boolean supportsExactChunkBatch(final NoiseSettings noiseSettings) {
        Objects.requireNonNull(noiseSettings, "noise settings");
        final int cellWidth = noiseSettings.getCellWidth();
        final int cellHeight = noiseSettings.getCellHeight();
        // The cell width must divide 16, and the height and minY must both be multiples of the
        // cell height. Example: width 4, height 8, minY -64, height 384 passes, and 16 / 4 = 4
        // cells fit per tile edge.
        return cellWidth > 0
            && CHUNK_WIDTH % cellWidth == 0
            && cellHeight > 0
            && noiseSettings.height() > 0
            && noiseSettings.height() % cellHeight == 0
            && Math.floorMod(noiseSettings.minY(), cellHeight) == 0;
    }

    /**
     * Shared projection for both scan paths. It expects surfaceY strictly inside the range, with
     * topState as the block at surfaceY - 1.
     */
    private static ColumnV1 deriveColumn(
        final int minimumY,
        final int maximumYExclusive,
        final int surfaceY,
        final int oceanFloorY,
        final BlockState topState,
        final BlockState stateBelowSurface,
        final BlockState stateAboveSurface,
        final BlockState stateAboveSurface2
    ) {
        // Hydrology depends only on the top occupied block's fluid and on the gap between surface
        // and floor.
        final HydrologyV1 hydrology = classify(topState, surfaceY, oceanFloorY);
        final boolean supportBelow = drySolid(topState);
        // Needs the block just above the top to be air with no fluid. The second block above is
        // checked only when it lies inside the build range.
        final boolean clearanceAvailable =
            clear(stateAboveSurface)
                && (surfaceY + 1 >= maximumYExclusive || clear(stateAboveSurface2));
        // A column is dry when the top block and the one under it block motion and hold no fluid,
        // and the space above is clear. A top block at the very bottom of the range is never dry.
        final boolean dry =
            supportBelow
                && surfaceY - 2 >= minimumY
                && drySolid(stateBelowSurface)
                && clearanceAvailable;
        // On land the two heightmaps agree and the depth is 0. Example: a water top at y 62 gives
        // surfaceY 63; a floor block at y 59 gives oceanFloorY 60; the depth is 3.
        final int waterDepth = Math.max(0, surfaceY - oceanFloorY);
        return new ColumnV1(surfaceY, minimumY, maximumYExclusive, hydrology, dry, false, waterDepth);
    }

    /**
     * Creates a fluid picker that yields lava below Y -54 or sea level, whichever is lower,
     * and the default fluid at sea level above that.
     */
    private static Aquifer.FluidPicker createFluidPicker(final NoiseGeneratorSettings generatorSettings) {
        // Below the threshold the picker answers with lava; the -54 level is set on the status
        // itself.
        final Aquifer.FluidStatus lava = new Aquifer.FluidStatus(-54, Blocks.LAVA.defaultBlockState());
        final Aquifer.FluidStatus fluid = new Aquifer.FluidStatus(
            generatorSettings.seaLevel(),
            generatorSettings.defaultFluid()
        );
        final Aquifer.FluidStatus air = new Aquifer.FluidStatus(DimensionType.MIN_Y * 2, AIR);
        // The threshold is the lower of -54 and sea level. Example: with sea level 63, lava fills
        // below -54 and the default fluid fills from there up; with sea level -60, lava fills only
        // below -60.
        return (x, y, z) -> y < Math.min(-54, generatorSettings.seaLevel()) ? lava : fluid;
    }

    /** Derives WORLD_SURFACE_WG and OCEAN_FLOOR_WG heights by scanning the column downwards. */
    static DerivedHeightsV1 deriveHeights(final NoiseColumn column, final int minimumY, final int maximumYExclusive) {
        // Follows the same top-down rules as the batch scan, applied to an already materialized
        // column.
        Objects.requireNonNull(column, "column");
        if (minimumY >= maximumYExclusive) {
            throw new IllegalArgumentException("invalid build height");
        }
        final Predicate<BlockState> surfaceOccupancy = Heightmap.Types.WORLD_SURFACE_WG.isOpaque();
        final Predicate<BlockState> oceanFloorOccupancy = Heightmap.Types.OCEAN_FLOOR_WG.isOpaque();
        int surfaceY = minimumY;
        int oceanFloorY = minimumY;
        boolean surfaceFound = false;
        boolean oceanFloorFound = false;
        // The loop runs from the top build block down. It stops once both heights are found, or
        // after reading minimumY, so heights that are not found stay at minimumY.
        for (int y = maximumYExclusive - 1; ; y--) {
            final BlockState state = column.getBlock(y);
            if (!surfaceFound && surfaceOccupancy.test(state)) {
                // Heights are stored as one above the occupied block, matching the vanilla
                // heightmap convention.
                surfaceY = Math.addExact(y, 1);
                surfaceFound = true;
            }
            if (!oceanFloorFound && oceanFloorOccupancy.test(state)) {
                oceanFloorY = Math.addExact(y, 1);
                oceanFloorFound = true;
            }
            if (surfaceFound && oceanFloorFound || y == minimumY) {
                break;
            }
        }
        return new DerivedHeightsV1(surfaceY, oceanFloorY);
    }

    /**
     * Both heights are exclusive tops: one above the highest block that matched each test.
     */
    record DerivedHeightsV1(int surfaceY, int oceanFloorY) {
    }

    /**
     * Lava at the top outranks all other classes. A non-water top is DRY even when it lies over
     * deeper ground.
     */
    private static HydrologyV1 classify(final BlockState state, final int surfaceY, final int oceanFloorY) {
        if (state.getFluidState().is(Fluids.LAVA)) {
            return HydrologyV1.LAVA;
        }
        if (!state.getFluidState().is(Fluids.WATER)) {
            return HydrologyV1.DRY;
        }
        // A water top over a floor at the same height still counts as depth 1. Depths 1 and 2 give
        // SHALLOW_WATER, 3 to 5 give RIVER, and 6 or more give OCEAN.
        final int depth = Math.max(1, surfaceY - oceanFloorY);
        if (depth <= 2) {
            return HydrologyV1.SHALLOW_WATER;
        }
        if (depth <= 5) {
            return HydrologyV1.RIVER;
        }
        return HydrologyV1.OCEAN;
    }

    /**
     * Waterlogged solids are excluded, because their fluid state is not empty.
     */
    private static boolean drySolid(final BlockState state) {
        return state.blocksMotion() && state.getFluidState().isEmpty();
    }

    /**
     * Both checks are required because the code handles a block that is air and one that has no
     * fluid as separate cases.
     */
    private static boolean clear(final BlockState state) {
        return state.isAir() && state.getFluidState().isEmpty();
    }

    /** Input needed to sample terrain: generator settings, RandomState and build range. */
    public record SnapshotV1(
        NoiseGeneratorSettings generatorSettings,
        RandomState randomState,
        int minimumY,
        int maximumYExclusive
    ) {
        /** Validates the sampler input tuple. */
        public SnapshotV1 {
            // Rejects an empty build range, and any range that has no overlap with the generator's
            // noise range after clamping.
            Objects.requireNonNull(generatorSettings, "generatorSettings");
            Objects.requireNonNull(randomState, "randomState");
            if (minimumY >= maximumYExclusive) {
                throw new IllegalArgumentException("invalid terrain snapshot build height");
            }
            // Example: minimumY -64 and maximumYExclusive 320 give a height of 384.
            final int height = Math.subtractExact(maximumYExclusive, minimumY);
            final NoiseSettings clamped = generatorSettings.noiseSettings()
                .clampToHeightAccessor(LevelHeightAccessor.create(minimumY, height));
            if (clamped.height() <= 0) {
                throw new IllegalArgumentException("terrain snapshot has no noise height");
            }
        }

        /**
         * Passed to LevelHeightAccessor.create along with minimumY by the sampler constructor.
         */
        int height() {
            return Math.subtractExact(this.maximumYExclusive, this.minimumY);
        }
    }

    /** Immutable sampler work counters. */
    public record WorkCountersV1(
        long heightEquivalentColumnQueries,
        long heightEquivalentDensityStateEvaluations,
        long fullColumnQueries,
        long fullColumnDensityStateEvaluations
    ) {
        /** Validates cumulative counter domains. */
        public WorkCountersV1 {
            // All four counters are cumulative and start at zero, so a negative value cannot come
            // from the sampler.
            if (
                heightEquivalentColumnQueries < 0L
                    || heightEquivalentDensityStateEvaluations < 0L
                    || fullColumnQueries < 0L
                    || fullColumnDensityStateEvaluations < 0L
            ) {
                throw new IllegalArgumentException("negative terrain work counter");
            }
        }
    }

    /**
     * Pairs one tile's 256 column summaries with the number of density states read to produce
     * them.
     */
    private record BatchResultV1(ColumnV1[] columns, long densityStateEvaluations) {
        private BatchResultV1 {
            Objects.requireNonNull(columns, "batch terrain columns");
            if (densityStateEvaluations < 0L) {
                throw new IllegalArgumentException("negative batch density work");
            }
        }
    }

    /**
     * Exists only to reach the inherited interpolated-state read, which the outer class cannot
     * call on a plain NoiseChunk.
     */
    private static final class ReadableNoiseChunk extends NoiseChunk {
        private ReadableNoiseChunk(
            final int cellCount,
            final RandomState randomState,
            final int startX,
            final int startZ,
            final NoiseSettings noiseSettings,
            final DensityFunctions.BeardifierOrMarker beardifier,
            final NoiseGeneratorSettings generatorSettings,
            final Aquifer.FluidPicker fluidPicker,
            final Blender blender
        ) {
            super(
                cellCount,
                randomState,
                startX,
                startZ,
                noiseSettings,
                beardifier,
                generatorSettings,
                fluidPicker,
                blender
            );
        }

        /**
         * May return null; both callers replace null with the generator's default block.
         */
        private BlockState readState() {
            return this.getInterpolatedState();
        }
    }
}

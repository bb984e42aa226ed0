/*
 * Supplies natural-terrain facts to V4 city planning. Implementers provide heightmap heights,
 * density columns and constructive ground Y, and the default methods build everything else from
 * these. A column sample pairs the density column with the ocean-floor and world-surface free
 * heights, and its surface view marks the column wet when water lies between them or under a thin
 * ice cap. assess collects a deduplicated sample grid over a footprint and its exit corridors,
 * then reports water share, ground range, mean, spread and the largest step between grid
 * neighbours.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Natural terrain facts used by V4 city planning. */
public interface DtcV4NaturalTerrain {
	/**
	 * Whether this prepared natural-terrain view tolerates concurrent independent footprint probes.
	 */
	default boolean supportsConcurrentPlanningQueries() {
		// Callers must assume probes run one at a time unless an implementation returns true.
		return false;
	}

	int baseHeight(int blockX, int blockZ, Heightmap.Types heightmap);

	/** Ground estimate one block below the ocean-floor free height. */
	default int estimatedGroundY(int blockX, int blockZ) {
		// An ocean-floor free height of 64 gives ground 63, the top solid block.
		return sampleSurface(blockX, blockZ).oceanFloorFreeY() - 1;
	}

	/** Density-stack column at a block position. */
	NoiseColumn baseColumn(int blockX, int blockZ);

	/**
	 * One-column surface and water facts.
	 */
	default ColumnSample sampleColumn(int blockX, int blockZ) {
		int oceanFloorY = baseHeight(blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG);
		int worldSurfaceY = baseHeight(blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG);
		return new ColumnSample(baseColumn(blockX, blockZ), oceanFloorY, worldSurfaceY);
	}

	default SurfaceSample sampleSurface(int blockX, int blockZ) {
		return sampleColumn(blockX, blockZ).surface();
	}

	/** Column batch keyed by packed position; the default holds only the requested column. */
	default Map<Long, ColumnSample> sampleColumnBatch(int blockX, int blockZ) {
		// The single entry uses the same packed key that assess and the batch maps use.
		return Map.of(pack(blockX, blockZ), sampleColumn(blockX, blockZ));
	}

	default Map<Long, SurfaceSample> sampleSurfaceBatch(int blockX, int blockZ) {
		Map<Long, ColumnSample> columns = Objects.requireNonNull(sampleColumnBatch(blockX, blockZ),
				"natural column batch");
		Map<Long, SurfaceSample> surfaces = new LinkedHashMap<>();
		columns.forEach((position, sample) -> surfaces.put(position, Objects.requireNonNull(sample,
				"natural column sample").surface()));
		return Map.copyOf(surfaces);
	}

	default Assessment assess(Bounds footprint, List<Bounds> exitCorridors) {
		return assess(footprint, exitCorridors, 1);
	}

	/** Samples the footprint and exit corridors on a grid of the given spacing. */
	default Assessment assess(Bounds footprint, List<Bounds> exitCorridors, int sampleIntervalBlocks) {
		Objects.requireNonNull(footprint, "footprint");
		Objects.requireNonNull(exitCorridors, "exit corridors");
		if (sampleIntervalBlocks < 1)
			throw new IllegalArgumentException("sample spacing must be positive");
		final int spacing = sampleIntervalBlocks;
		// The insertion-ordered set keeps each column once, so corridors that overlap the
		// footprint do not weight the statistics twice.
		Set<Long> columns = new LinkedHashSet<>();
		addSamples(columns, footprint, spacing);
		for (Bounds corridor : exitCorridors)
			addSamples(columns, Objects.requireNonNull(corridor, "exit corridor"), spacing);

		int wetColumns = 0;
		int minimumGround = Integer.MAX_VALUE;
		int maximumGround = Integer.MIN_VALUE;
		// Welford's running mean and squared-deviation sum: grounds 60 then 64 give mean 60, m2 0,
		// then delta 4, mean 62, m2 8, so the deviation is sqrt(8/2)=2.
		double mean = 0;
		double m2 = 0;
		int count = 0;
		Map<Long, Integer> grounds = new HashMap<>(columns.size());
		for (long packed : columns) {
			int blockX = unpackX(packed);
			int blockZ = unpackZ(packed);
			SurfaceSample surface = sampleSurface(blockX, blockZ);
			int ground = surface.oceanFloorFreeY() - 1;
			if (surface.wet())
				wetColumns++;
			minimumGround = Math.min(minimumGround, ground);
			maximumGround = Math.max(maximumGround, ground);
			count++;
			double delta = ground - mean;
			mean += delta / count;
			m2 += delta * (ground - mean);
			grounds.put(packed, ground);
		}

		// Each sample is compared only with the sample one spacing step further along x and along
		// z; a neighbour outside the sampled set adds 0. Grids from bounds whose minimum corners
		// differ by a non-multiple of the spacing do not line up, so those pairs are never
		// compared.
		int maximumStep = 0;
		for (Map.Entry<Long, Integer> entry : grounds.entrySet()) {
			int blockX = unpackX(entry.getKey());
			int blockZ = unpackZ(entry.getKey());
			maximumStep = Math.max(maximumStep, neighborStep(grounds, entry.getValue(), blockX + spacing, blockZ));
			maximumStep = Math.max(maximumStep, neighborStep(grounds, entry.getValue(), blockX, blockZ + spacing));
		}
		// The population form divides by count, and fewer than two samples give 0.
		double standardDeviation = count < 2 ? 0 : Math.sqrt(m2 / count);
		return new Assessment(spacing, count, wetColumns, minimumGround, maximumGround,
				maximumStep, mean, standardDeviation);
	}

	/**
	 * Ground Y used for constructive environment work at a block position.
	 */
	int constructiveEnvironmentGroundY(int blockX, int blockZ);

	private static void addSamples(Set<Long> columns, Bounds bounds, int spacing) {
		// Long counters keep x += spacing from wrapping when a bound sits near Integer.MAX_VALUE,
		// which would otherwise loop forever.
		for (long z = bounds.minBlockZ(); z <= bounds.maxBlockZ(); z += spacing)
			for (long x = bounds.minBlockX(); x <= bounds.maxBlockX(); x += spacing)
				columns.add(pack((int) x, (int) z));
	}

	private static boolean hasOpenSurfaceWater(NoiseColumn column, int oceanFloorY, int worldSurfaceY) {
		// Any water, still or flowing, between the ocean floor and the world surface marks the
		// column wet.
		for (int y = oceanFloorY; y < worldSurfaceY; y++)
			if (isWater(column.getBlock(y).getFluidState()))
				return true;
		// Frozen surface: look through up to four blocks of ice below the top for water.
		int topY = worldSurfaceY - 1;
		if (!isIce(column.getBlock(topY)))
			return false;
		// The scan goes down at most four blocks, stops at the first non-ice block, and counts the
		// column wet only if water appears first.
		for (int y = topY - 1; y >= topY - 4; y--) {
			BlockState block = column.getBlock(y);
			if (isWater(block.getFluidState()))
				return true;
			if (!isIce(block))
				return false;
		}
		return false;
	}

	private static boolean isIce(BlockState state) {
		return state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE)
				|| state.is(Blocks.BLUE_ICE) || state.is(Blocks.FROSTED_ICE);
	}

	private static boolean isWater(FluidState fluid) {
		return fluid.getType().isSame(Fluids.WATER) || fluid.getType().isSame(Fluids.FLOWING_WATER);
	}

	private static int neighborStep(Map<Long, Integer> grounds, int ground, int blockX, int blockZ) {
		Integer neighbor = grounds.get(pack(blockX, blockZ));
		return neighbor == null ? 0 : Math.abs(ground - neighbor);
	}

	private static long pack(int x, int z) {
		// x fills the high 32 bits and z the masked low 32 bits; x=1, z=-1 packs to
		// 0x00000001FFFFFFFF, and the arithmetic shift in unpackX restores negative x.
		return ((long) x << 32) ^ (z & 0xFFFF_FFFFL);
	}

	private static int unpackX(long packed) {
		return (int) (packed >> 32);
	}

	private static int unpackZ(long packed) {
		return (int) packed;
	}

	record Bounds(int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
		public Bounds {
			// Equal minimum and maximum are allowed and describe a single column or line.
			if (minBlockX > maxBlockX || minBlockZ > maxBlockZ)
				throw new IllegalArgumentException("natural-terrain bounds are inverted");
		}
	}

	/** Natural density column together with its two heightmap bounds. */
	record ColumnSample(NoiseColumn column, int oceanFloorFreeY, int worldSurfaceFreeY) {
		public ColumnSample {
			Objects.requireNonNull(column, "natural density column");
		}

		public SurfaceSample surface() {
			return new SurfaceSample(oceanFloorFreeY, worldSurfaceFreeY,
					hasOpenSurfaceWater(column, oceanFloorFreeY, worldSurfaceFreeY));
		}
	}

	record SurfaceSample(int oceanFloorFreeY, int worldSurfaceFreeY, boolean wet) {
	}

	record Assessment(int sampleSpacing, int sampleCount, int wetSurfaceColumns, int minimumGroundY,
			int maximumGroundY, int maximumAdjacentSampleStep, double meanGroundY,
			double groundHeightStandardDeviation) {
		public double surfaceWaterRatio() {
			// An empty assessment reports ratio 0 instead of dividing by zero.
			return sampleCount == 0 ? 0 : (double) wetSurfaceColumns / sampleCount;
		}

		public int reliefSpan() {
			// With no samples, min and max still hold their MAX and MIN starting values, so 0 is
			// returned instead of an overflowing difference.
			return sampleCount == 0 ? 0 : maximumGroundY - minimumGroundY;
		}

		public boolean surfaceWaterFree() {
			return wetSurfaceColumns == 0;
		}
	}
}

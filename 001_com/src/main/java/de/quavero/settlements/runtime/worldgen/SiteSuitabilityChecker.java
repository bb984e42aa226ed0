/*
 * Judges whether the terrain around a candidate origin can hold a settlement. evaluate samples a
 * square grid of up to five by five columns around the origin, taking each column's worldgen
 * surface height and whether the block just below it holds water or lava. It hands these samples
 * to assess, which computes the height range, the steepest step between neighbors, the water
 * fraction and the lava count. Each rule the site breaks becomes a named rejection reason. Because
 * assess is static and needs only the samples, it can run without a generation context.
 */
package de.quavero.settlements.runtime.worldgen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.material.Fluids;

/** Terrain feature extraction plus deterministic evaluation of site-wide rules. */
public final class SiteSuitabilityChecker {
    /**
     * Samples are added with the x index in the outer loop and the z index in the inner one, which
     * yields the row-major order assess relies on for its neighbor lookups.
     */
    public Result evaluate(
        Structure.GenerationContext context,
        BlockPos origin,
        int halfExtentBlocks,
        RuntimeWorldgenConfiguration.SiteRules rules
    ) {
        if (halfExtentBlocks <= 0) {
            throw new IllegalArgumentException("halfExtentBlocks must be positive");
        }
        int[] offsets = sampleOffsets(halfExtentBlocks);
        List<TerrainSample> samples = new ArrayList<>(offsets.length * offsets.length);
        int waterSamples = 0;
        int lavaSamples = 0;
        for (int xIndex = 0; xIndex < offsets.length; xIndex++) {
            for (int zIndex = 0; zIndex < offsets.length; zIndex++) {
                int x = origin.getX() + offsets[xIndex];
                int z = origin.getZ() + offsets[zIndex];
                // The surface Y is the first occupied height on the worldgen surface heightmap, so
                // the block checked below sits one lower.
                int floorY = context.chunkGenerator().getFirstOccupiedHeight(
                    x,
                    z,
                    Heightmap.Types.WORLD_SURFACE_WG,
                    context.heightAccessor(),
                    context.randomState()
                );
                var baseColumn = context.chunkGenerator().getBaseColumn(
                    x,
                    z,
                    context.heightAccessor(),
                    context.randomState()
                );
                // The top block is read one below the surface and clamped at the minimum build
                // height, so an empty column still reads a valid Y.
                BlockState top = baseColumn.getBlock(Math.max(
                    context.heightAccessor().getMinBuildHeight(),
                    floorY - 1
                ));
                boolean water = top.getFluidState().is(Fluids.WATER);
                boolean lava = top.getFluidState().is(Fluids.LAVA);
                if (water) waterSamples++;
                if (lava) lavaSamples++;
                samples.add(new TerrainSample(xIndex, zIndex, floorY, water, lava));
            }
        }
        // The highest buildable block, one below the maximum build height, is passed as the upper
        // limit.
        return assess(
            samples,
            offsets.length,
            rules,
            context.heightAccessor().getMinBuildHeight(),
            context.heightAccessor().getMaxBuildHeight() - 1
        );
    }

    /**
     * Needs at least a 2 by 2 grid whose size is exactly axisCount squared, stored at index x
     * times axisCount plus z.
     */
    static Result assess(
        List<TerrainSample> samples,
        int axisCount,
        RuntimeWorldgenConfiguration.SiteRules rules,
        int minimumBuildY,
        int maximumBuildY
    ) {
        if (samples == null || samples.isEmpty() || axisCount < 2 || samples.size() != axisCount * axisCount) {
            throw new IllegalArgumentException("terrain samples must form a square grid");
        }
        int minimumSurface = samples.stream().mapToInt(TerrainSample::surfaceY).min().orElse(minimumBuildY);
        int maximumSurface = samples.stream().mapToInt(TerrainSample::surfaceY).max().orElse(maximumBuildY);
        int waterSamples = (int) samples.stream().filter(TerrainSample::water).count();
        int lavaSamples = (int) samples.stream().filter(TerrainSample::lava).count();
        int maximumAdjacentSlope = 0;
        // Only the +x and +z neighbors are compared, so each adjacent pair is checked once. With
        // axisCount 5, sample (1,2) is compared with index 12, which is (2,2), and index 8, which
        // is (1,3).
        for (TerrainSample sample : samples) {
            if (sample.xIndex() + 1 < axisCount) {
                int neighbor = samples.get((sample.xIndex() + 1) * axisCount + sample.zIndex()).surfaceY();
                maximumAdjacentSlope = Math.max(maximumAdjacentSlope, Math.abs(sample.surfaceY() - neighbor));
            }
            if (sample.zIndex() + 1 < axisCount) {
                int neighbor = samples.get(sample.xIndex() * axisCount + sample.zIndex() + 1).surfaceY();
                maximumAdjacentSlope = Math.max(maximumAdjacentSlope, Math.abs(sample.surfaceY() - neighbor));
            }
        }
        double waterFraction = (double) waterSamples / samples.size();
        List<String> reasons = new ArrayList<>();
        // The same height limit bounds both the whole range and a single step; surfaces from 64 to
        // 72 with a limit of 6 add height_difference.
        if (maximumSurface - minimumSurface > rules.maximumHeightDifference()) reasons.add("height_difference");
        if (maximumAdjacentSlope > rules.maximumHeightDifference()) reasons.add("local_slope");
        if (waterFraction > rules.maximumWaterFraction()) reasons.add("water_fraction");
        if (rules.rejectLava() && lavaSamples > 0) reasons.add("lava");
        // A site whose surface touches either build limit is rejected.
        if (minimumSurface <= minimumBuildY || maximumSurface >= maximumBuildY) {
            reasons.add("world_build_height");
        }
        return new Result(
            reasons.isEmpty(),
            minimumSurface,
            maximumSurface,
            maximumAdjacentSlope,
            waterFraction,
            lavaSamples,
            samples.size(),
            reasons
        );
    }

    /**
     * Makes five evenly spaced offsets from minus to plus the half extent, rounded, and drops
     * duplicates while keeping order. Half extent 8 gives -8, -4, 0, 4, 8, while half extent 1
     * gives only -1, 0, 1, so the grid shrinks to 3 by 3.
     */
    private static int[] sampleOffsets(int halfExtent) {
        LinkedHashSet<Integer> offsets = new LinkedHashSet<>();
        for (int index = 0; index < 5; index++) {
            offsets.add((int) Math.round(-halfExtent + index * ((halfExtent * 2.0) / 4.0)));
        }
        return offsets.stream().mapToInt(Integer::intValue).toArray();
    }

    record TerrainSample(int xIndex, int zIndex, int surfaceY, boolean water, boolean lava) {
    }

    public record Result(
        boolean suitable,
        int minimumSurfaceY,
        int maximumSurfaceY,
        int maximumAdjacentSlope,
        double waterFraction,
        int lavaSamples,
        int sampleCount,
        List<String> rejectionReasons
    ) {
        public Result {
            rejectionReasons = List.copyOf(rejectionReasons);
        }

        /**
         * The midpoint of the lowest and highest surface rather than an average over the samples;
         * 64 and 71 give 67 through integer division.
         */
        public int meanSurfaceY() {
            return minimumSurfaceY + (maximumSurfaceY - minimumSurfaceY) / 2;
        }
    }
}

package de.quavero.settlements.runtime.worldgen.terrain;

/**
 * Generator-native terrain as the planners read it: what a column of the chunk generator holds
 * at a block position, before anything is built there.
 */
public interface TerrainOracle {
    /** A full column read: its first-air height, what is at the surface and whether it can carry a build. */
    record ColumnSample(int surfaceY, boolean water, boolean lava, boolean oceanBiome, boolean mountainBiome,
                        boolean stableGroundWithinFive, boolean twoBlocksClear) {
    }

    /** The cheap surface read: first-air height and whether water, lava or an ocean biome lies there. */
    record SurfaceHydrologySample(int surfaceY, boolean surfaceWater, boolean surfaceLava, boolean oceanBiome) {
    }

    ColumnSample interiorSample(int x, int z);

    default SurfaceHydrologySample surfaceHydrologySample(int x, int z) {
        ColumnSample column = interiorSample(x, z);
        return new SurfaceHydrologySample(column.surfaceY(), column.water(), column.lava(), column.oceanBiome());
    }
}

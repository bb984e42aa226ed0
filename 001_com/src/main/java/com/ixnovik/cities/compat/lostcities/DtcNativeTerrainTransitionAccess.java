/*
 * Declares four methods: one takes a level, a chunk coordinate and a heightmap; two take a Y value
 * and column position and return an int; one returns a float.
 */
package com.ixnovik.cities.compat.lostcities;

import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.worldgen.ChunkHeightmap;

import net.minecraft.world.level.WorldGenLevel;

public interface DtcNativeTerrainTransitionAccess {
    void dtcCities$correctTerrainShape(WorldGenLevel level, ChunkCoord coord, ChunkHeightmap heightMap);
    int dtcCities$moveTerrainUp(int y, int x, int z, boolean lightEnough);
    int dtcCities$moveTerrainDown(int y, int dist, int x, int z);
    float dtcCities$terrainTransitionNoise(ChunkCoord coord, int localX, int localZ);
}

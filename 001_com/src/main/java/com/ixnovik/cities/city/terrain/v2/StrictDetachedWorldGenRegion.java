/*
 * Wraps the world-generation region so that any reach into live world state fails: old-chunk
 * blending lookups, the chunk source, the light engine, block writes and entity insertion all
 * throw an IllegalStateException built by forbidden. Biome lookups don't go through the level;
 * they are answered from the supplied BiomeSource, using the climate sampler of the supplied
 * RandomState. The superclass keeps the chunk holders, step and center chunk passed at
 * construction.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;

final class StrictDetachedWorldGenRegion extends WorldGenRegion {
    private final BiomeSource biomeSource;
    private final RandomState randomState;

    StrictDetachedWorldGenRegion(
            ServerLevel level,
            StaticCache2D<GenerationChunkHolder> chunkHolders,
            ChunkStep chunkStep,
            ChunkAccess center,
            BiomeSource biomeSource,
            RandomState randomState) {
        // The super call must come first, so both null checks run only after the superclass has
        // been built from the chunk holders.
        super(level, chunkHolders, chunkStep, center);
        this.biomeSource = Objects.requireNonNull(biomeSource, "biomeSource");
        this.randomState = Objects.requireNonNull(randomState, "randomState");
    }

    @Override
    public boolean isOldChunkAround(ChunkPos pos, int radius) {
        throw forbidden("old-chunk blending lookup");
    }

    @Override
    public ChunkSource getChunkSource() {
        throw forbidden("live chunk source access");
    }

    @Override
    public LevelLightEngine getLightEngine() {
        throw forbidden("live light engine access");
    }

    @Override
    public boolean setBlock(
            BlockPos position,
            BlockState state,
            int flags,
            int recursionDepth) {
        // Every block write throws, whatever the flags or recursion depth.
        throw forbidden("WorldGenRegion block mutation");
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        throw forbidden("entity insertion");
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        // Coordinates are in quart units (four blocks per unit), which getNoiseBiome takes
        // directly together with the random state's climate sampler.
        return this.biomeSource.getNoiseBiome(
                quartX,
                quartY,
                quartZ,
                this.randomState.sampler());
    }

    /**
     * Returns the exception instead of throwing it, so each override can write "throw
     * forbidden(...)" and still end in a throw.
     */
    static IllegalStateException forbidden(String operation) {
        return new IllegalStateException("Detached terrain region forbids " + operation);
    }
}

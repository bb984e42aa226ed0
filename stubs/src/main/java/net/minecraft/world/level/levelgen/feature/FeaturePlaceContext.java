// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.feature.FeaturePlaceContext): what a feature is placed with.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
    private final WorldGenLevel level;
    private final RandomSource random;
    private final BlockPos origin;
    private final FC config;

    public FeaturePlaceContext(WorldGenLevel level, RandomSource random, BlockPos origin, FC config) {
        this.level = level;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    public WorldGenLevel level() {
        return level;
    }

    public RandomSource random() {
        return random;
    }

    public BlockPos origin() {
        return origin;
    }

    public FC config() {
        return config;
    }

    /** The generator of the level being generated. */
    public net.minecraft.world.level.chunk.ChunkGenerator chunkGenerator() {
        // Here the generator is looked up through the level. Minecraft's context is given the
        // generator when it is built.
        return level.getLevel().getChunkSource().getGenerator();
    }
}

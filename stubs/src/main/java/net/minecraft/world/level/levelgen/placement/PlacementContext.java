// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.placement.PlacementContext): only the members this pack calls.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** The level and generator a feature is being placed with. */
public class PlacementContext {
    private final WorldGenLevel level;
    private final ChunkGenerator generator;
    private final java.util.Optional<PlacedFeature> topFeature;

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator) {
        this(level, generator, java.util.Optional.empty());
    }

    public PlacementContext(WorldGenLevel level, ChunkGenerator generator, java.util.Optional<PlacedFeature> topFeature) {
        this.level = level;
        this.generator = generator;
        this.topFeature = topFeature;
    }

    /** The biome feature being placed, when it is placed as one. */
    public java.util.Optional<PlacedFeature> topFeature() {
        return topFeature;
    }

    public WorldGenLevel getLevel() {
        return level;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    /** The first free Y above the top block the heightmap kind counts, at block x/z. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types heightmap, int x, int z) {
        return level.getHeight(heightmap, x, z);
    }

    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }
}

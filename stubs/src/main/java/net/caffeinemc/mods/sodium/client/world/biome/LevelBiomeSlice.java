// Stand-in for Sodium 0.6 (net.caffeinemc.mods.sodium.client.world.biome.LevelBiomeSlice): the biomes copied for one render region, looked up by block position.
package net.caffeinemc.mods.sodium.client.world.biome;

import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public class LevelBiomeSlice {
    private final Function<BlockPos, Holder<Biome>> biomes;

    public LevelBiomeSlice(Function<BlockPos, Holder<Biome>> biomes) {
        this.biomes = biomes;
    }

    public Holder<Biome> getBiome(int x, int y, int z) {
        return biomes.apply(new BlockPos(x, y, z));
    }
}

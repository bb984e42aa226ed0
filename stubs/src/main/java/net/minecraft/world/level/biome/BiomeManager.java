// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.BiomeManager): biome lookup by block position (no fuzzy zoom).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;

public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource) {
        this.noiseBiomeSource = noiseBiomeSource;
    }

    public BiomeManager withDifferentSource(NoiseBiomeSource source) {
        return new BiomeManager(source);
    }

    /**
     * Reads the biome of the quart cell holding the block. Minecraft's manager instead uses a
     * seeded offset to pick among the neighbouring quart cells, so biome borders can fall
     * elsewhere.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return noiseBiomeSource.getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()), QuartPos.fromBlock(pos.getZ()));
    }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}

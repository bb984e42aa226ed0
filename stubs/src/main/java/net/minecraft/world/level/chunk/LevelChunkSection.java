// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.LevelChunkSection): 16x16x16 block states.
package net.minecraft.world.level.chunk;

import java.util.Arrays;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** The states once one is set (all air before). */
    private BlockState[] states;

    public LevelChunkSection() {
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    private final PalettedContainer<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes = new PalettedContainer<>(4, null);

    /** The section's 4x4x4 biomes (quart coordinates), filled by generation. */
    public PalettedContainerRO<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> getBiomes() {
        return biomes;
    }

    /** Fills the biomes from the resolver, for the section whose lowest quart corner is given. */
    public void fillBiomesFromNoise(net.minecraft.world.level.biome.BiomeResolver resolver, net.minecraft.world.level.biome.Climate.Sampler sampler,
            int quartX, int quartY, int quartZ) {
        for (int y = 0; y < 4; y++) for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++) {
            biomes.getAndSet(x, y, z, resolver.getNoiseBiome(quartX + x, quartY + y, quartZ + z, sampler));
        }
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[index(x, y, z)];
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            states = new BlockState[4096];
            Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        int i = index(x, y, z);
        BlockState old = states[i];
        states[i] = state;
        return old;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        return setBlockState(x, y, z, state);
    }

    /** Section locks guard concurrent generation in the host; the stand-in generates on one thread. */
    public void acquire() {
    }

    public void release() {
    }

    /** Whether some state in the section matches (the host asks its palette; here every block is looked at). */
    public boolean maybeHas(java.util.function.Predicate<BlockState> predicate) {
        if (states == null) return predicate.test(Blocks.AIR.defaultBlockState());
        for (BlockState s : states) if (predicate.test(s)) return true;
        return false;
    }

    public boolean hasOnlyAir() {
        if (states == null) return true;
        for (BlockState s : states) if (!s.isAir()) return false;
        return true;
    }
}

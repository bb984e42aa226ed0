// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.NoiseGeneratorSettings): a noise generator's settings.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock) {
}

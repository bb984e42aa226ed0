// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.BlockAndTintGetter): blocks plus the light and tint a renderer reads.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    /** The resolver's colour at the position's biome (no blending in the stand-in); 0 where the biome is unknown. */
    default int getBlockTint(BlockPos pos, ColorResolver resolver) {
        if (!(this instanceof Level level)) return 0;
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = level.getBiome(pos);
        return biome.isBound() ? resolver.getColor(biome.value(), pos.getX(), pos.getZ()) : 0;
    }

    /** Light at the position (0..15); the stand-in renders nothing, so every position is fully lit. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        return 15;
    }
}

// Stand-in for Minecraft 1.21.1 (net.minecraft.client.renderer.LevelRenderer): the light lookup renderers use (nothing drawn).
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    /** Packed light at the position: sky light in bits 20..23, block light (at least the block's own glow) in bits 4..7. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), level.getBlockState(pos).getLightEmission());
        return sky << 20 | block << 4;
    }
}

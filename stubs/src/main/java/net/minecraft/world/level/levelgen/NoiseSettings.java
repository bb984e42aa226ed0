// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.NoiseSettings): the vertical range and the cell size of the terrain noise.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.LevelHeightAccessor;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public static final Codec<NoiseSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(-2032, 2031).fieldOf("min_y").forGetter(NoiseSettings::minY),
            Codec.intRange(0, 4064).fieldOf("height").forGetter(NoiseSettings::height),
            Codec.intRange(1, 4).fieldOf("size_horizontal").forGetter(NoiseSettings::noiseSizeHorizontal),
            Codec.intRange(1, 4).fieldOf("size_vertical").forGetter(NoiseSettings::noiseSizeVertical)).apply(i, NoiseSettings::new));

    /** Settings checked as the host checks them: min Y and height multiples of 16, inside the dimension bounds. */
    public static NoiseSettings create(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
        if (minY % 16 != 0 || height % 16 != 0 || minY < -2032 || minY + height > 2032) {
            throw new IllegalStateException("Invalid noise range: min_y " + minY + ", height " + height);
        }
        return new NoiseSettings(minY, height, noiseSizeHorizontal, noiseSizeVertical);
    }

    public int getCellHeight() {
        return QuartPos.toBlock(noiseSizeVertical);
    }

    public int getCellWidth() {
        return QuartPos.toBlock(noiseSizeHorizontal);
    }

    /** These settings cut down to the part of the range that lies inside the level's build height. */
    public NoiseSettings clampToHeightAccessor(LevelHeightAccessor level) {
        int bottom = Math.max(minY, level.getMinBuildHeight());
        int top = Math.min(minY + height, level.getMaxBuildHeight());
        return new NoiseSettings(bottom, top - bottom, noiseSizeHorizontal, noiseSizeVertical);
    }
}

/*
 * Treats a biome as cold only when its base temperature is strictly below 0.15, so exactly 0.15 is
 * not cold.
 */
package de.quavero.dtc.biomes;

import net.minecraft.world.level.biome.Biome;

public final class DtcCanopySnow
{
    public static final float COLD_BELOW = 0.15f;

    private DtcCanopySnow()
    {
    }

    public static boolean cold(final Biome biome)
    {
        return biome.getBaseTemperature() < COLD_BELOW;
    }
}

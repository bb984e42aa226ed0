package de.quavero.dtc.biomes.worldgen;

import de.quavero.dtc.biomes.DtcBiomeKeys;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

/** The five DTC land roles that replace native land biomes, in the order of DtcBiomeKeys.CANONICAL_BIOMES. */
public enum DtcLandBiome {
    PINE_FOREST(DtcBiomeKeys.PINE_FOREST),
    BURNT_FOREST(DtcBiomeKeys.BURNT_FOREST),
    DESERT(DtcBiomeKeys.DESERT),
    SNOW(DtcBiomeKeys.SNOW),
    RADIOACTIVE_WASTELAND(DtcBiomeKeys.RADIOACTIVE_WASTELAND);

    private final ResourceKey<Biome> key;

    DtcLandBiome(final ResourceKey<Biome> key) {
        this.key = key;
    }

    public ResourceKey<Biome> key() {
        return key;
    }
}

/*
 * Maps a biome to the visual variant whose textures the renderer should use. Each variant except
 * BASE names a texture directory. Both lookups test the five named biomes in the same fixed order
 * and fall back to BASE for any other biome.
 */
package de.quavero.dtc.biomes.client.render;

import de.quavero.dtc.biomes.DtcBiomeKeys;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

public enum DtcVisualBiome {
    BASE(null),
    PINE_FOREST("pine_forest"),
    BURNT_FOREST("burnt_forest"),
    DESERT("desert"),
    SNOW("snow"),
    RADIOACTIVE_WASTELAND("radioactive_wasteland");

    private final String textureDirectory;

    DtcVisualBiome(final String textureDirectory) {
        this.textureDirectory = textureDirectory;
    }

    public boolean hasCustomTextures() {
        return this != BASE;
    }

    /**
     * Throws for BASE, so callers should check hasCustomTextures first.
     */
    public String textureDirectory() {
        if (this.textureDirectory == null) {
            throw new IllegalStateException("The base visual has no texture directory");
        }
        return this.textureDirectory;
    }

    /**
     * Matches through Holder.is against each biome key.
     */
    public static DtcVisualBiome fromPublicHolder(final Holder<Biome> biome) {
        if (biome.is(DtcBiomeKeys.PINE_FOREST)) {
            return PINE_FOREST;
        }
        if (biome.is(DtcBiomeKeys.BURNT_FOREST)) {
            return BURNT_FOREST;
        }
        if (biome.is(DtcBiomeKeys.DESERT)) {
            return DESERT;
        }
        if (biome.is(DtcBiomeKeys.SNOW)) {
            return SNOW;
        }
        if (biome.is(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            return RADIOACTIVE_WASTELAND;
        }
        return BASE;
    }

    /**
     * Matches by key equality, without needing a holder.
     */
    static DtcVisualBiome fromPublicKey(final ResourceKey<Biome> biome) {
        if (biome.equals(DtcBiomeKeys.PINE_FOREST)) {
            return PINE_FOREST;
        }
        if (biome.equals(DtcBiomeKeys.BURNT_FOREST)) {
            return BURNT_FOREST;
        }
        if (biome.equals(DtcBiomeKeys.DESERT)) {
            return DESERT;
        }
        if (biome.equals(DtcBiomeKeys.SNOW)) {
            return SNOW;
        }
        if (biome.equals(DtcBiomeKeys.RADIOACTIVE_WASTELAND)) {
            return RADIOACTIVE_WASTELAND;
        }
        return BASE;
    }
}

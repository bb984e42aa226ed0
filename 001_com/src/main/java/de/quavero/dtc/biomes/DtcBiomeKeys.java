/*
 * Builds the biome registry keys and biome tag keys for the mod's five biomes, plus one extra land
 * tag. Both helpers, biome and tag, go through id, so every key sits in the DtcBiomes.MOD_ID
 * namespace under the given path. CANONICAL_BIOMES holds the five biome keys in a fixed order.
 */
package de.quavero.dtc.biomes;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class DtcBiomeKeys
{
    public static final ResourceKey<Biome> PINE_FOREST = biome("pine_forest");
    public static final ResourceKey<Biome> BURNT_FOREST = biome("burnt_forest");
    public static final ResourceKey<Biome> DESERT = biome("desert");
    public static final ResourceKey<Biome> SNOW = biome("snow");
    public static final ResourceKey<Biome> RADIOACTIVE_WASTELAND = biome("radioactive_wasteland");

    /**
     * Tag keys reuse the biome paths but are a separate kind of key from the ResourceKeys above.
     * DTC_LAND has no matching biome key.
     */
    public static final TagKey<Biome> PINE_FOREST_TAG = tag("pine_forest");
    public static final TagKey<Biome> BURNT_FOREST_TAG = tag("burnt_forest");
    public static final TagKey<Biome> DESERT_TAG = tag("desert");
    public static final TagKey<Biome> SNOW_TAG = tag("snow");
    public static final TagKey<Biome> RADIOACTIVE_WASTELAND_TAG = tag("radioactive_wasteland");
    public static final TagKey<Biome> DTC_LAND = tag("dtc_land");

    public static final List<ResourceKey<Biome>> CANONICAL_BIOMES = List.of(
        PINE_FOREST,
        BURNT_FOREST,
        DESERT,
        SNOW,
        RADIOACTIVE_WASTELAND
    );

    private DtcBiomeKeys()
    {
    }

    private static ResourceKey<Biome> biome(final String path)
    {
        return ResourceKey.create(Registries.BIOME, id(path));
    }

    private static TagKey<Biome> tag(final String path)
    {
        return TagKey.create(Registries.BIOME, id(path));
    }

    private static ResourceLocation id(final String path)
    {
        // MOD_ID is a compile-time constant, so this reads no other class state. For example,
        // "desert" gives b7_biomes:desert.
        return ResourceLocation.fromNamespaceAndPath(DtcBiomes.MOD_ID, path);
    }
}

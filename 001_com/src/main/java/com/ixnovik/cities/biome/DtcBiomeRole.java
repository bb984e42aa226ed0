/*
 * Enumerates the five biome roles. Each role derives a registry key and a tag key from one shared
 * identifier, so a role's tag is expected to name its own biome.
 */
package com.ixnovik.cities.biome;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

/**
 * The exact DTC source-biome contract exposed by {@code b7_biomes}. Each role's registry key
 * and tag share the same identifier.
 */
public enum DtcBiomeRole {
    PINE_FOREST("b7_biomes:pine_forest"),
    BURNT_FOREST("b7_biomes:burnt_forest"),
    DESERT("b7_biomes:desert"),
    SNOW("b7_biomes:snow"),
    RADIOACTIVE_WASTELAND("b7_biomes:radioactive_wasteland");

    /**
     * Built from values(), this list follows declaration order. A READY result must equal exactly
     * this list, so reordering or adding constants changes what READY means.
     */
    private static final List<DtcBiomeRole> ORDERED = List.of(values());

    private final ResourceLocation identifier;
    private final ResourceKey<Biome> registryKey;
    private final TagKey<Biome> tagKey;

    /**
     * ResourceLocation.parse throws on a malformed identifier, which would fail enum class
     * initialization.
     */
    DtcBiomeRole(String identifier) {
        this.identifier = ResourceLocation.parse(identifier);
        this.registryKey = ResourceKey.create(Registries.BIOME, this.identifier);
        this.tagKey = TagKey.create(Registries.BIOME, this.identifier);
    }

    public ResourceLocation identifier() {
        return identifier;
    }

    public ResourceKey<Biome> registryKey() {
        return registryKey;
    }

    public TagKey<Biome> tagKey() {
        return tagKey;
    }

    public static List<DtcBiomeRole> ordered() {
        return ORDERED;
    }
}

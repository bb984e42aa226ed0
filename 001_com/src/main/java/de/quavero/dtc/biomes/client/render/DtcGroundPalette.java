package de.quavero.dtc.biomes.client.render;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * The ground material slots of each visual biome. Index 0 is "no match"; indices 1.. are the
 * surface codes of DtcBiomeSpriteRemapper (for example PINE_SURFACE_GRASS = 1), named after the
 * texture files under textures/block/biome/&lt;biome&gt;/.
 */
final class DtcGroundPalette {
    private static final String NONE = "none";

    private DtcGroundPalette() {
    }

    static List<String> slots(DtcVisualBiome biome) {
        return switch (biome) {
            case PINE_FOREST -> List.of(NONE, "grass_top", "litter", "moss", "soil", "coarse_soil",
                    "gravel", "rock", "sand", "snow");
            // ASH (3) draws the burnt grass top.
            case BURNT_FOREST -> List.of(NONE, "coarse_soil", "litter", "grass_top", "soil", "gravel",
                    "rock", "sand", "snow");
            case RADIOACTIVE_WASTELAND -> List.of(NONE, "coarse_soil", "soil", "gravel", "rock", "clay",
                    "litter", "sand", "snow", "grass_top");
            // OCHRE (4) is the red sand material.
            case DESERT -> List.of(NONE, "sand", "gravel", "clay", "red_sand", "snow", "grass_top");
            case SNOW -> List.of(NONE, "snow", "soil", "coarse_soil", "gravel", "rock", "moss", "litter",
                    "grass_top", "sand");
            case BASE -> List.of();
        };
    }

    /** The material texture of a slot, b7_biomes:block/biome/&lt;biome&gt;/&lt;slot&gt;. */
    static ResourceLocation texture(DtcVisualBiome biome, String slot) {
        return ResourceLocation.fromNamespaceAndPath("b7_biomes",
                "block/biome/" + biome.textureDirectory() + "/" + slot);
    }

    /** The four-corner transition sprite of a corner code, from the biome's ground_transitions family. */
    static ResourceLocation cornerSprite(DtcVisualBiome biome, int code) {
        return DtcGroundTransitionSource.spriteId(ResourceLocation.fromNamespaceAndPath("b7_biomes",
                "block/ground_transitions/" + biome.textureDirectory()), code);
    }
}

package de.quavero.settlements.runtime.worldgen.landscape;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.resources.ResourceLocation;

/** The ten biomes of the V10 city world: an open and a wooded (or rougher) biome for each macro zone. */
public enum PhaseThreeBiomeProfile {
    START_FOREST_OPEN_LOWLAND("start_forest/open_lowland"),
    START_FOREST_PINE_MEADOW("start_forest/pine_meadow"),
    BURNT_FOREST_ASH_LOWLAND("burnt_forest/ash_lowland"),
    BURNT_FOREST_CHARRED_WOODLAND("burnt_forest/charred_woodland"),
    DESERT_PALE_SAND_LOWLAND("desert/pale_sand_lowland"),
    DESERT_SANDSTONE_FLATS("desert/sandstone_flats"),
    SNOW_FROZEN_LOWLAND("snow/frozen_lowland"),
    SNOW_PINE_WOODLAND("snow/pine_woodland"),
    RADIOACTIVE_RUBBLE_LOWLAND("radioactive/rubble_lowland"),
    RADIOACTIVE_DEAD_WOODLAND("radioactive/dead_woodland");

    private final ResourceLocation biomeId;

    PhaseThreeBiomeProfile(String path) {
        this.biomeId = DtcSettlements.id(path);
    }

    public ResourceLocation biomeId() {
        return biomeId;
    }

    /** The profile of a biome, or null for any other biome. */
    public static PhaseThreeBiomeProfile forBiome(ResourceLocation biomeId) {
        for (PhaseThreeBiomeProfile profile : values()) {
            if (profile.biomeId.equals(biomeId)) return profile;
        }
        return null;
    }
}

package de.quavero.settlements.common.progression;

import java.util.List;

/**
 * The five-zone trader progression: each zone is reached at a tier, unlocks the next tier after
 * missionThreshold missions and names the zone its route leads to.
 */
public record BiomeProgressionDefinition(String progressionId, int schemaVersion, ColorContract colorContract,
                                         List<ZoneDefinition> zones, int finalUnlockTier) {
    public BiomeProgressionDefinition {
        zones = zones == null ? List.of() : List.copyOf(zones);
    }

    public enum ZoneId {
        START_FOREST, BURNT_FOREST, DESERT, SNOW, RADIOACTIVE
    }

    public enum ProtectionUnlock {
        SMOKE, HEAT, COLD, RADIATION
    }

    public enum MarkerSymbol {
        HOUSE, FLAME, SUN, SNOWFLAKE, SKULL
    }

    /** Where the zone colours come from; the runtime requires the core tier palette. */
    public record ColorContract(String source) {
    }

    /** The trader marker of a zone as the radar shows it. */
    public record MarkerDefinition(String name, MarkerSymbol symbol) {
    }

    public record ZoneDefinition(ZoneId zoneId, int tier, int unlockedTier, int missionThreshold, String claimId,
                                 ZoneId routeTarget, ProtectionUnlock protectionUnlock, MarkerDefinition marker) {
    }
}

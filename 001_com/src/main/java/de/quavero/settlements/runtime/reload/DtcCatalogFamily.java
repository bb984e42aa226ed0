package de.quavero.settlements.runtime.reload;

/** The eleven data-pack catalog families one reload publishes together. */
public enum DtcCatalogFamily {
    BIOME_PROGRESSION,
    RUNTIME_ASSETS,
    TRADER_CATALOG,
    LOOT_DATA,
    LOOT_OBJECT_PROFILES,
    PHASE_FIVE_LOOT_POLICY,
    PHASE_FOUR_DECOR,
    PHASE_FIVE_DECOR,
    PHASE_FOUR_VEHICLES,
    ROAD_CONNECTORS,
    EXTERNAL_POI_CONNECTIONS;

    /** The id that is written into fingerprints and the pack lock (lowercase letters, digits and '_'); it must never change for a family. */
    public String stableId() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}

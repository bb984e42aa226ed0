package com.ixnovik.cities.natural.runtime;

/** Activation status of natural-city planning. */
public enum NaturalCityPlanningStatus {
    /**
     * This is the only status whose result carries a field and a decision source.
     */
    READY,
    INACTIVE_BIOME_CONTRACT,
    INACTIVE_LEGACY_WORLD,
    INACTIVE_WORLDGEN_DRIFT
}

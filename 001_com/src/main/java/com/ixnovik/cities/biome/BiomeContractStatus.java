package com.ixnovik.cities.biome;

public enum BiomeContractStatus {
    INACTIVE_PROVIDER_ABSENT,
    INACTIVE_CONTRACT_INVALID,
    /**
     * This world's Overworld cannot generate the DTC biomes; DTC cities stay
     * inactive in it.
     */
    INACTIVE_WORLD_WITHOUT_DTC_BIOMES,
    /**
     * The only status whose result carries roles. Every other status has an empty role list.
     */
    READY
}

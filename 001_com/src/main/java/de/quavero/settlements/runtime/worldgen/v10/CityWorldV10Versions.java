package de.quavero.settlements.runtime.worldgen.v10;

import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;

/** The identity of the V10 city world: generator id and version, world preset and the semantic root they share. */
public final class CityWorldV10Versions {
    public static final String PRESET_ID = "dtc:dtc_city_normal";
    public static final String SEMANTIC_ROOT = "b7_settlements:city_world_v10/semantic_root_v1";

    private CityWorldV10Versions() {}

    public static boolean isCurrentGeneratorIdentity(int generatorVersion, String generatorId, String presetId,
                                                     String semanticRoot) {
        return generatorVersion == DtcCityWorldV10ChunkGenerator.GENERATOR_VERSION
                && DtcCityWorldV10ChunkGenerator.GENERATOR_ID.equals(generatorId)
                && PRESET_ID.equals(presetId)
                && SEMANTIC_ROOT.equals(semanticRoot);
    }
}

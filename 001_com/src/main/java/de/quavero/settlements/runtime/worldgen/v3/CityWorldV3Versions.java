package de.quavero.settlements.runtime.worldgen.v3;

/** Which V3 blueprint generator versions follow which contracts. */
public final class CityWorldV3Versions {
    /** The first generator version planned through the C3 regional fleet (C3V7 preparation and later). */
    public static final int FIRST_C3_GENERATOR_VERSION = 7;

    private CityWorldV3Versions() {}

    public static boolean usesC3GenerationContracts(int generatorVersion) {
        return generatorVersion >= FIRST_C3_GENERATOR_VERSION;
    }
}

package com.ixnovik.cities.biome;

/**
 * Presence and identity evidence for the optional {@code b7_biomes} provider.
 */
public interface BiomeProviderProbe {

    /**
     * The validator calls this with PROVIDER_MOD_ID before it touches any registry.
     */
    boolean isLoaded(String modId);

    String version(String modId);

    String artifactSha256(String modId);
}

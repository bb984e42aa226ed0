package com.ixnovik.cities.natural.runtime;

/** Chunk lookup for natural-city decisions. */
@FunctionalInterface
public interface NaturalCityChunkDecisionSource {
    /** Returns the decision for one chunk. */
    NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ);
}

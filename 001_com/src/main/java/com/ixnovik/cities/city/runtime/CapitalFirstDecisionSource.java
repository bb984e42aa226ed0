/*
 * Chains two decision sources so that capitals take precedence. The capital source is asked first,
 * and any action other than OUTSIDE is returned as is. Only OUTSIDE falls through to the
 * natural-city source. Both results are null-checked.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;

import java.util.Objects;

/** Consults capital decisions first, falling back to natural-city decisions outside capitals. */
public final class CapitalFirstDecisionSource implements NaturalCityChunkDecisionSource {
    private final NaturalCityChunkDecisionSource capitals;
    private final NaturalCityChunkDecisionSource naturalCities;

    public CapitalFirstDecisionSource(NaturalCityChunkDecisionSource capitalSource,
                                      NaturalCityChunkDecisionSource naturalCitySource) {
        capitals = Objects.requireNonNull(capitalSource, "capital decisions");
        naturalCities = Objects.requireNonNull(naturalCitySource, "natural-city decisions");
    }

    @Override
    public NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ) {
        NaturalCityChunkDecision owner = Objects.requireNonNull(
                capitals.decisionFor(chunkX, chunkZ), "capital decision");
        // A reserved capital boundary chunk also stops the fallback, so natural-city decisions
        // never apply inside a capital's shape.
        if (owner.action() != NaturalCityChunkDecision.Action.OUTSIDE) return owner;
        return Objects.requireNonNull(naturalCities.decisionFor(chunkX, chunkZ),
                "natural-city decision");
    }
}

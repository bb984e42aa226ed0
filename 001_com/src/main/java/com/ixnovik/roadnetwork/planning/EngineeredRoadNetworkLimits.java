package com.ixnovik.roadnetwork.planning;

/** Positive hard budgets for final route compilation. */
public record EngineeredRoadNetworkLimits(
    int maxEdges,
    int maxSegments
) {
    /** Rejects non-positive budgets and fewer segments than edges. */
    public EngineeredRoadNetworkLimits {
        if (maxEdges <= 0 || maxSegments <= 0) {
            throw new IllegalArgumentException(
                "engineered network limits must be positive"
            );
        }
        // Every engineered route needs at least one segment, so fewer segments than edges could
        // never compile.
        if (maxSegments < maxEdges) {
            throw new IllegalArgumentException(
                "maxSegments must allow at least one segment per edge"
            );
        }
    }
}

/*
 * Holds the counters from one route-surface compiler run and reduces them to a single SHA-256
 * digest. The compact constructor rejects impossible combinations, so any receipt that can be
 * hashed already satisfies them.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Accounting for one compiler run.
 */
public record RouteSurfaceCompilationReceipt(
        int routesSubmitted,
        int routesCompiled,
        int stationsExamined,
        int surfaceStationsCompiled,
        int structuralStationsSkipped,
        int crossSectionsCompiled,
        long writeAttempts,
        int uniqueWrites,
        int chunksCompiled) {
    public RouteSurfaceCompilationReceipt {
        // Every count must be non-negative, and each subset count must not exceed its total. For
        // example, 5 unique writes against 3 attempts throws. Surface and structural stations are
        // each checked against stations examined, but their sum is not.
        if (routesSubmitted < 0
                || routesCompiled < 0
                || routesCompiled > routesSubmitted
                || stationsExamined < 0
                || surfaceStationsCompiled < 0
                || surfaceStationsCompiled > stationsExamined
                || structuralStationsSkipped < 0
                || structuralStationsSkipped > stationsExamined
                || crossSectionsCompiled < 0
                || writeAttempts < 0
                || uniqueWrites < 0
                || uniqueWrites > writeAttempts
                || chunksCompiled < 0) {
            throw new IllegalArgumentException("invalid route surface compilation receipt");
        }
    }

    public String rootSha256() {
        // The fields are fed in declaration order after a versioned label, so reordering the calls
        // or changing the label changes every digest.
        return new CanonicalSha256("dtc-road-network:route-surface-compilation-receipt:v1")
                .put(routesSubmitted)
                .put(routesCompiled)
                .put(stationsExamined)
                .put(surfaceStationsCompiled)
                .put(structuralStationsSkipped)
                .put(crossSectionsCompiled)
                .put(writeAttempts)
                .put(uniqueWrites)
                .put(chunksCompiled)
                .finish();
    }
}

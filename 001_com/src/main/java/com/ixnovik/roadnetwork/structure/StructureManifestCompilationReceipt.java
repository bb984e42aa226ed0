/*
 * Holds the eight counts from one structure-manifest compilation, checks their ranges when built,
 * and reduces them to a single SHA-256 digest string through CanonicalSha256.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record StructureManifestCompilationReceipt(
        int routesSubmitted,
        int routesExamined,
        int segmentsExamined,
        int crossingRunsSubmitted,
        int crossingRunsCompiled,
        int stationsCompiled,
        int partsCompiled,
        int chunksCompiled
) {
    public StructureManifestCompilationReceipt {
        // Every count must be non-negative, and routesExamined may not exceed routesSubmitted, nor
        // crossingRunsCompiled exceed crossingRunsSubmitted; for example, 3 submitted and 4
        // examined throws.
        if (routesSubmitted < 0
                || routesExamined < 0 || routesExamined > routesSubmitted
                || segmentsExamined < 0
                || crossingRunsSubmitted < 0
                || crossingRunsCompiled < 0 || crossingRunsCompiled > crossingRunsSubmitted
                || stationsCompiled < 0 || partsCompiled < 0 || chunksCompiled < 0) {
            throw new IllegalArgumentException("invalid structure compilation receipt");
        }
    }

    /**
     * The label string and the fixed order of the put calls both feed the digest, so reordering
     * fields or changing the label changes every root.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:structure-manifest-compilation-receipt:v1")
                .put(routesSubmitted)
                .put(routesExamined)
                .put(segmentsExamined)
                .put(crossingRunsSubmitted)
                .put(crossingRunsCompiled)
                .put(stationsCompiled)
                .put(partsCompiled)
                .put(chunksCompiled)
                .finish();
    }
}

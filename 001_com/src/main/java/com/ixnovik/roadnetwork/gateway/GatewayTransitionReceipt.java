/*
 * Records the counts from one gateway transition pass and derives a SHA-256 root from them. The
 * compact constructor rejects any negative count and any break in the submitted ≥ examined ≥
 * compiled chain, so every built receipt satisfies that chain. rootSha256 feeds all eight
 * counters, in declaration order, into a CanonicalSha256 seeded with a fixed label.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Non-negative accounting counters bound into a root hash. */
public record GatewayTransitionReceipt(
        int transitionsSubmitted,
        int transitionsExamined,
        int transitionsCompiled,
        int sectionsCompiled,
        int cellsCompiled,
        int surfaceChunksIndexed,
        int surfaceWritesExamined,
        int chunksIndexed) {

    public GatewayTransitionReceipt {
        // Example: submitted 5 with examined 6 throws, because examined exceeds submitted;
        // submitted 5, examined 5, compiled 3 passes. The other five counters only need to be
        // non-negative.
        if (transitionsSubmitted < 0
                || transitionsExamined < 0
                || transitionsExamined > transitionsSubmitted
                || transitionsCompiled < 0
                || transitionsCompiled > transitionsExamined
                || sectionsCompiled < 0
                || cellsCompiled < 0
                || surfaceChunksIndexed < 0
                || surfaceWritesExamined < 0
                || chunksIndexed < 0) {
            throw new IllegalArgumentException("invalid gateway transition receipt");
        }
    }

    public String rootSha256() {
        // Changing the label text or the order of the put calls gives different roots for the same
        // counts.
        return new CanonicalSha256("dtc-road-network:gateway-transition-receipt:v2")
                .put(transitionsSubmitted)
                .put(transitionsExamined)
                .put(transitionsCompiled)
                .put(sectionsCompiled)
                .put(cellsCompiled)
                .put(surfaceChunksIndexed)
                .put(surfaceWritesExamined)
                .put(chunksIndexed)
                .finish();
    }
}

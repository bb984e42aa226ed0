/*
 * Counts how topology edges carry through into engineered routes: decisions submitted, edges
 * validated and accepted, then segments and total route length.
 */
package com.ixnovik.roadnetwork.planning;

/** Topology-to-engineering conservation receipt. */
public record EngineeredRoadNetworkReceipt(
    int topologyEdges,
    int submittedDecisions,
    int validatedEdges,
    int acceptedEdges,
    int routeSegments,
    long totalRouteLengthBlocks
) {
    /** Checks non-negative counters and bounded progress. */
    public EngineeredRoadNetworkReceipt {
        // Enforces accepted ≤ validated ≤ topology; e.g. 5, 5, 3 passes but accepted 4 over
        // validated 3 fails.
        if (
            topologyEdges < 0
                || submittedDecisions < 0
                || validatedEdges < 0
                || acceptedEdges < 0
                || routeSegments < 0
                || totalRouteLengthBlocks < 0L
                || validatedEdges > topologyEdges
                || acceptedEdges > validatedEdges
        ) {
            throw new IllegalArgumentException(
                "invalid engineered-network receipt"
            );
        }
    }
}

/*
 * Holds the counters from adapting a coarse path to engineering evidence. The constructor checks
 * that the counters fit together, and rootSha256 hashes them in declaration order under a
 * versioned label.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Bounded receipt for engineering adaptation. No world access is representable. */
public record CoarseEngineeringAdaptationReceipt(
        int pathSteps,
        int routeSegments,
        int bridgeRuns,
        int tunnelRuns,
        int evidenceChecks,
        int worldAccesses,
        int chunkLoads,
        int chunkTickets) {

    public CoarseEngineeringAdaptationReceipt {
        // Segments join consecutive steps, so n steps allow at most n-1 segments, or zero for an
        // empty path. Bridge and tunnel runs together must fit within those segments, and evidence
        // checks are capped at two per step. For example, 10 steps allow 9 segments and 20 checks.
        if (pathSteps < 0 || pathSteps > CoarseCorridorLimits.HARD_MAX_PATH_CELLS
                || routeSegments < 0
                || routeSegments > Math.max(0, pathSteps - 1)
                || bridgeRuns < 0 || tunnelRuns < 0
                || bridgeRuns + tunnelRuns > routeSegments
                || evidenceChecks < 0
                || evidenceChecks > pathSteps * 2
                || worldAccesses != 0 || chunkLoads != 0 || chunkTickets != 0) {
            throw new IllegalArgumentException("INVALID_COARSE_ENGINEERING_RECEIPT");
        }
    }

    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:coarse-engineering-receipt:v1")
                .put(pathSteps).put(routeSegments).put(bridgeRuns)
                .put(tunnelRuns).put(evidenceChecks).put(worldAccesses)
                .put(chunkLoads).put(chunkTickets)
                .finish();
    }
}

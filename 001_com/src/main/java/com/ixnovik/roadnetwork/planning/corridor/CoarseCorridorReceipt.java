/*
 * Holds the counters from one bounded coarse corridor search. The constructor rejects any set that
 * breaks their shared limits or records world or chunk access. rootSha256 hashes the counters in a
 * fixed order.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Audit of the bounded coarse search. */
public record CoarseCorridorReceipt(
        int variantsAttempted,
        int expandedStates,
        int neighbourChecks,
        int queuedStates,
        int peakQueueSize,
        int pathCells,
        int costEvaluations,
        long dominanceChecks,
        int labelsRejectedAtCap,
        int worldAccesses,
        int chunkLoads,
        int chunkTickets) {

    public CoarseCorridorReceipt {
        // Apart from non-negativity, the rules are: at most 16 dominance checks per neighbour
        // check (computed in long with multiplyExact so it cannot wrap), no more cap rejections
        // than neighbour checks, a peak queue no larger than total queued, and exactly zero world
        // accesses, chunk loads and tickets.
        if (variantsAttempted < 0 || expandedStates < 0 || neighbourChecks < 0
                || queuedStates < 0 || peakQueueSize < 0 || pathCells < 0
                || costEvaluations < 0 || dominanceChecks < 0
                || labelsRejectedAtCap < 0
                || dominanceChecks > Math.multiplyExact((long) neighbourChecks, 16L)
                || labelsRejectedAtCap > neighbourChecks
                || worldAccesses != 0 || chunkLoads != 0 || chunkTickets != 0
                || peakQueueSize > queuedStates) {
            throw new IllegalArgumentException("INVALID_COARSE_CORRIDOR_RECEIPT");
        }
    }

    public String rootSha256() {
        // Fields go in declaration order under a versioned domain label, so reordering or adding a
        // put changes every digest.
        return new CanonicalSha256("dtc-road-network:coarse-corridor-receipt:v1")
                .put(variantsAttempted).put(expandedStates).put(neighbourChecks)
                .put(queuedStates).put(peakQueueSize).put(pathCells)
                .put(costEvaluations).put(dominanceChecks)
                .put(labelsRejectedAtCap).put(worldAccesses).put(chunkLoads)
                .put(chunkTickets)
                .finish();
    }
}

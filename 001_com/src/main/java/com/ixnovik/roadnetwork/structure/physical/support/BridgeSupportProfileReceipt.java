/*
 * Records the demand, observations and output of bridge-support profile preparation, with the
 * outcome and six input and index roots. The compact constructor rejects a route revision below 1,
 * any negative count or work total, a null outcome, and any root that CanonicalSha256.isSha256
 * refuses. rootSha256 builds a fresh digest from all sixteen components on every call under its
 * own tag, which keeps these hashes apart from probe receipts.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Accounting record of bridge-support profile preparation, with a canonical root hash. */
public record BridgeSupportProfileReceipt(
        long routeRevision,
        int demandedColumns,
        int demandedCells,
        int demandedChunks,
        int observationsSubmitted,
        int observationsExamined,
        int profilesPrepared,
        int chunksPrepared,
        long workOperations,
        BridgeSupportFailure outcome,
        String physicalPlanRootSha256,
        String probeDemandRootSha256,
        String verificationLimitsRootSha256,
        String observationSetRootSha256,
        String profileIndexRootSha256,
        String chunkIndexRootSha256) {
    public BridgeSupportProfileReceipt {
        // Zero is allowed for every count, so a run that demanded nothing still forms a receipt;
        // only the revision must be at least 1.
        if (routeRevision < 1L || demandedColumns < 0 || demandedCells < 0 || demandedChunks < 0
                || observationsSubmitted < 0 || observationsExamined < 0 || profilesPrepared < 0
                || chunksPrepared < 0 || workOperations < 0L) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_PROFILE_RECEIPT");
        }
        // The outcome is hashed by its enum constant name, so it must be present before rootSha256
        // can run.
        Objects.requireNonNull(outcome, "outcome");
        requireRoot(physicalPlanRootSha256);
        requireRoot(probeDemandRootSha256);
        requireRoot(verificationLimitsRootSha256);
        requireRoot(observationSetRootSha256);
        requireRoot(profileIndexRootSha256);
        requireRoot(chunkIndexRootSha256);
    }

    /**
     * Order is fixed: revision, demand counts, observation counts, prepared counts, work, outcome
     * name, then the six roots as declared; any reordering or rename of an outcome constant
     * changes the result.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:bridge-support-profile-receipt:v1")
                .put(routeRevision).put(demandedColumns).put(demandedCells).put(demandedChunks)
                .put(observationsSubmitted).put(observationsExamined).put(profilesPrepared)
                .put(chunksPrepared).put(workOperations).put(outcome.name())
                .put(physicalPlanRootSha256).put(probeDemandRootSha256)
                .put(verificationLimitsRootSha256).put(observationSetRootSha256)
                .put(profileIndexRootSha256).put(chunkIndexRootSha256).finish();
    }

    /**
     * Uses a message distinct from the range check, so a malformed root can be told apart from an
     * out-of-range count.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_PROFILE_RECEIPT_ROOT");
        }
    }
}

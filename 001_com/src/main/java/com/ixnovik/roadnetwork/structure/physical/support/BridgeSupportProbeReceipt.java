/*
 * Holds the scope and result of one bridge-support probe: counts of plan chunks and claims,
 * prepared pier groups, columns, cells and chunks, work done, the outcome, and five input and
 * index roots. The compact constructor rejects a route revision below 1, any negative count, a
 * null outcome, or any root string that CanonicalSha256.isSha256 does not accept. rootSha256
 * recomputes a digest from all sixteen components on every call.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Scope and outcome record of a bridge-support probe, with a canonical root hash. */
public record BridgeSupportProbeReceipt(
        long routeRevision,
        int planChunksSubmitted,
        int planClaimsSubmitted,
        int planChunksExamined,
        int planClaimsExamined,
        int pierGroupsPrepared,
        int columnsPrepared,
        int cellsPrepared,
        int chunksPrepared,
        long workOperations,
        BridgeSupportFailure outcome,
        String physicalPlanRootSha256,
        String policyRootSha256,
        String limitsRootSha256,
        String columnIndexRootSha256,
        String chunkIndexRootSha256) {
    public BridgeSupportProbeReceipt {
        // Revision 1 is the lowest accepted, but counts may be zero, so an empty probe still forms
        // a valid receipt; one message covers every range failure.
        if (routeRevision < 1L || planChunksSubmitted < 0 || planClaimsSubmitted < 0
                || planChunksExamined < 0 || planClaimsExamined < 0 || pierGroupsPrepared < 0
                || columnsPrepared < 0 || cellsPrepared < 0 || chunksPrepared < 0
                || workOperations < 0L) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_PROBE_RECEIPT");
        }
        // rootSha256 hashes outcome.name(), so a null outcome is refused here rather than
        // surfacing later at hashing time.
        Objects.requireNonNull(outcome, "outcome");
        requireRoot(physicalPlanRootSha256);
        requireRoot(policyRootSha256);
        requireRoot(limitsRootSha256);
        requireRoot(columnIndexRootSha256);
        requireRoot(chunkIndexRootSha256);
    }

    public String rootSha256() {
        // Components are added in declaration order, with the outcome as its enum constant name,
        // so reordering puts, renaming a constant or changing the tag changes every receipt hash.
        return new CanonicalSha256("dtc-road-network:bridge-support-probe-receipt:v1")
                .put(routeRevision).put(planChunksSubmitted).put(planClaimsSubmitted)
                .put(planChunksExamined).put(planClaimsExamined).put(pierGroupsPrepared)
                .put(columnsPrepared).put(cellsPrepared).put(chunksPrepared).put(workOperations)
                .put(outcome.name()).put(physicalPlanRootSha256).put(policyRootSha256)
                .put(limitsRootSha256).put(columnIndexRootSha256).put(chunkIndexRootSha256)
                .finish();
    }

    /**
     * Its message differs from the range check's, which lets callers tell a malformed root from a
     * bad count.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_RECEIPT_ROOT");
        }
    }
}

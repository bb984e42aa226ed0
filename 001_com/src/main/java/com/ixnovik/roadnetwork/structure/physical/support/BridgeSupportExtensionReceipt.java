/*
 * Records the counters and source roots of one extension admission and refuses impossible
 * combinations at construction. The funnel from profiles submitted, to examined, to foundations
 * matched, to bearings checked may only narrow. rootSha256 hashes every field, so a plan can bind
 * itself to the exact receipt.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Complete no-partial counters and hashes bound to one extension admission. */
public record BridgeSupportExtensionReceipt(
        long routeRevision,
        int planChunksSubmitted,
        int planClaimsSubmitted,
        int demandColumnsSubmitted,
        int demandCellsSubmitted,
        int profilesSubmitted,
        int profilesExamined,
        int sourceChunksExamined,
        int sourceClaimsExamined,
        int foundationsMatched,
        int bearingsChecked,
        int extensionClaimsPrepared,
        int outputChunksCompiled,
        long workUnits,
        BridgeSupportExtensionFailure outcome,
        String physicalPlanRootSha256,
        String probeDemandRootSha256,
        String supportProfileRootSha256,
        String observationSetRootSha256,
        String limitsRootSha256,
        String claimIndexRootSha256,
        String chunkIndexRootSha256
) {
    public BridgeSupportExtensionReceipt {
        // The revision must be at least 1 and every count non-negative. Each later funnel stage
        // may not exceed the earlier one: for example, 5 examined with 6 matched is rejected.
        // Whether the outcome is NONE is not checked here.
        if (routeRevision < 1 || planChunksSubmitted < 0 || planClaimsSubmitted < 0
                || demandColumnsSubmitted < 0 || demandCellsSubmitted < 0
                || profilesSubmitted < 0 || profilesExamined < 0
                || profilesExamined > profilesSubmitted || sourceChunksExamined < 0
                || sourceClaimsExamined < 0
                || foundationsMatched < 0 || foundationsMatched > profilesExamined
                || bearingsChecked < 0 || bearingsChecked > foundationsMatched
                || extensionClaimsPrepared < 0 || outputChunksCompiled < 0 || workUnits < 0) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_EXTENSION_RECEIPT");
        }
        Objects.requireNonNull(outcome, "outcome");
        // All seven roots must pass CanonicalSha256.isSha256, otherwise the receipt is rejected.
        requireRoot(physicalPlanRootSha256); requireRoot(probeDemandRootSha256);
        requireRoot(supportProfileRootSha256); requireRoot(observationSetRootSha256);
        requireRoot(limitsRootSha256);
        requireRoot(claimIndexRootSha256); requireRoot(chunkIndexRootSha256);
    }

    /**
     * Fields are hashed in declaration order, with the outcome hashed by its enum name. Renaming a
     * failure constant therefore changes every receipt root that uses it.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:bridge-support-extension-receipt:v1")
                .put(routeRevision)
                .put(planChunksSubmitted).put(planClaimsSubmitted)
                .put(demandColumnsSubmitted).put(demandCellsSubmitted)
                .put(profilesSubmitted).put(profilesExamined)
                .put(sourceChunksExamined).put(sourceClaimsExamined)
                .put(foundationsMatched).put(bearingsChecked)
                .put(extensionClaimsPrepared).put(outputChunksCompiled)
                .put(workUnits).put(outcome.name())
                .put(physicalPlanRootSha256)
                .put(probeDemandRootSha256).put(supportProfileRootSha256)
                .put(observationSetRootSha256)
                .put(limitsRootSha256).put(claimIndexRootSha256).put(chunkIndexRootSha256)
                .finish();
    }

    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_EXTENSION_RECEIPT_ROOT");
        }
    }
}

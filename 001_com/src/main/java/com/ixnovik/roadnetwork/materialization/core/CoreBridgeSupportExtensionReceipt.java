/*
 * Records counts and input and output roots for one bridge-support extension attempt, with no
 * per-claim detail. The constructor requires each examined count to stay within its submitted
 * count, with accepted and matched counts narrowing further. It also requires all eleven roots to
 * pass the SHA-256 check. rootSha256 hashes every field in declaration order, with the outcome
 * entered by its enum name.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Aggregate-only proof of an extension attempt and its outcome. */
public record CoreBridgeSupportExtensionReceipt(
        long routeRevision,
        int baseChunksSubmitted,
        int baseChunksExamined,
        int baseClaimsSubmitted,
        int affectedBaseClaimsExamined,
        int reservationsSubmitted,
        int affectedReservationsExamined,
        int extensionChunksSubmitted,
        int extensionChunksExamined,
        int extensionClaimsSubmitted,
        int extensionClaimsExamined,
        int extensionClaimsAccepted,
        int foundationsMatched,
        int outputChunksCompiled,
        int finalClaims,
        long workUnits,
        CoreBridgeSupportExtensionFailure outcome,
        String basePlanRootSha256,
        String baseChunkIndexRootSha256,
        String physicalPlanRootSha256,
        String probeDemandRootSha256,
        String supportProfileRootSha256,
        String observationSetRootSha256,
        String extensionPlanRootSha256,
        String extensionClaimIndexRootSha256,
        String extensionChunkIndexRootSha256,
        String limitsRootSha256,
        String outputChunkIndexRootSha256) {

    /**
     * Requires examined ≤ submitted for base chunks, base claims against affected base claims,
     * reservations against affected reservations, extension chunks and extension claims. Then
     * foundationsMatched ≤ extensionClaimsAccepted ≤ extensionClaimsExamined must hold. E.g. 10
     * submitted, 8 examined, 5 accepted and 5 matched passes, while 6 matched fails. routeRevision
     * must be at least 1. outputChunksCompiled, finalClaims, baseChunksSubmitted,
     * baseClaimsSubmitted and workUnits need only be non-negative and are not tied to other
     * counts.
     */
    public CoreBridgeSupportExtensionReceipt {
        if (routeRevision < 1
                || baseChunksSubmitted < 0
                || baseChunksExamined < 0
                || baseChunksExamined > baseChunksSubmitted
                || baseClaimsSubmitted < 0
                || affectedBaseClaimsExamined < 0
                || affectedBaseClaimsExamined > baseClaimsSubmitted
                || reservationsSubmitted < 0
                || affectedReservationsExamined < 0
                || affectedReservationsExamined > reservationsSubmitted
                || extensionChunksSubmitted < 0
                || extensionChunksExamined < 0
                || extensionChunksExamined > extensionChunksSubmitted
                || extensionClaimsSubmitted < 0
                || extensionClaimsExamined < 0
                || extensionClaimsExamined > extensionClaimsSubmitted
                || extensionClaimsAccepted < 0
                || extensionClaimsAccepted > extensionClaimsExamined
                || foundationsMatched < 0
                || foundationsMatched > extensionClaimsAccepted
                || outputChunksCompiled < 0
                || finalClaims < 0
                || workUnits < 0) {
            throw new IllegalArgumentException("INVALID_CORE_BRIDGE_SUPPORT_EXTENSION_RECEIPT");
        }
        // A null outcome throws NullPointerException before any root is checked. Every root
        // failure uses the same message, so the message does not say which root was bad.
        Objects.requireNonNull(outcome, "outcome");
        requireRoot(basePlanRootSha256);
        requireRoot(baseChunkIndexRootSha256);
        requireRoot(physicalPlanRootSha256);
        requireRoot(probeDemandRootSha256);
        requireRoot(supportProfileRootSha256);
        requireRoot(observationSetRootSha256);
        requireRoot(extensionPlanRootSha256);
        requireRoot(extensionClaimIndexRootSha256);
        requireRoot(extensionChunkIndexRootSha256);
        requireRoot(limitsRootSha256);
        requireRoot(outputChunkIndexRootSha256);
    }

    public String rootSha256() {
        // outcome is entered as name(), so renaming an enum constant changes the root for receipts
        // with that outcome, while reordering the constants does not.
        return new CanonicalSha256(
                "dtc-road-network:core-bridge-support-extension-receipt:v1")
                .put(routeRevision)
                .put(baseChunksSubmitted)
                .put(baseChunksExamined)
                .put(baseClaimsSubmitted)
                .put(affectedBaseClaimsExamined)
                .put(reservationsSubmitted)
                .put(affectedReservationsExamined)
                .put(extensionChunksSubmitted)
                .put(extensionChunksExamined)
                .put(extensionClaimsSubmitted)
                .put(extensionClaimsExamined)
                .put(extensionClaimsAccepted)
                .put(foundationsMatched)
                .put(outputChunksCompiled)
                .put(finalClaims)
                .put(workUnits)
                .put(outcome.name())
                .put(basePlanRootSha256)
                .put(baseChunkIndexRootSha256)
                .put(physicalPlanRootSha256)
                .put(probeDemandRootSha256)
                .put(supportProfileRootSha256)
                .put(observationSetRootSha256)
                .put(extensionPlanRootSha256)
                .put(extensionClaimIndexRootSha256)
                .put(extensionChunkIndexRootSha256)
                .put(limitsRootSha256)
                .put(outputChunkIndexRootSha256)
                .finish();
    }

    /**
     * Shared by all eleven root fields; whether a string qualifies is decided by
     * CanonicalSha256.isSha256.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(
                    "INVALID_CORE_BRIDGE_SUPPORT_EXTENSION_RECEIPT_ROOT");
        }
    }
}

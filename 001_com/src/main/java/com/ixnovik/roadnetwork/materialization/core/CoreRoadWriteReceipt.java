/*
 * Holds the thirteen SHA-256 roots and fourteen counters that describe one run of the core-road
 * write-planning pipeline, in a fixed field order. The compact constructor rejects any root that
 * CanonicalSha256.isSha256 refuses, then checks that the counters are non-negative and nest
 * correctly. rootSha256 folds a domain tag, the version and every field, in declaration order,
 * into one digest. CoreRoadWriteResult compares two receipts by that digest.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Fixed-order result of the complete bounded write-planning pipeline. */
public record CoreRoadWriteReceipt(String graphRootSha256,
        String engineeringRootSha256, String alignmentRootSha256,
        String heightProfileRootSha256, String geometryPolicyRootSha256,
        String surfacePlanRootSha256, String gatewayWritePlanRootSha256,
        String gatewayTransitionPlanRootSha256,
        String gatewayAttachmentSetRootSha256,
        String physicalStructurePlanRootSha256,
        String physicalGeometryBindingRootSha256,
        String physicalManifestSetRootSha256, String limitsRootSha256,
        int surfaceClaimsSubmitted, int surfaceClaimsIndexed,
        int gatewayMutationsSubmitted, int gatewayMutationsExamined,
        int gatewayMutationsApplied, int gatewayRetains,
        int gatewayReplacements, int gatewayAdditions,
        int gatewayRemovals, int physicalClaimsSubmitted,
        int physicalClaimsExamined, int physicalClaimsAccepted,
        int finalClaims, int chunksCompiled) {
    /**
     * Mixed into the digest ahead of every field, so changing this constant changes the root of
     * every receipt.
     */
    public static final int RECEIPT_VERSION = 1;

    /**
     * Roots are checked one by one before any counter, so a bad root fails with its own field name
     * rather than the generic counter message.
     */
    public CoreRoadWriteReceipt {
        requireRoot(graphRootSha256, "graphRootSha256");
        requireRoot(engineeringRootSha256, "engineeringRootSha256");
        requireRoot(alignmentRootSha256, "alignmentRootSha256");
        requireRoot(heightProfileRootSha256, "heightProfileRootSha256");
        requireRoot(geometryPolicyRootSha256, "geometryPolicyRootSha256");
        requireRoot(surfacePlanRootSha256, "surfacePlanRootSha256");
        requireRoot(gatewayWritePlanRootSha256,
                "gatewayWritePlanRootSha256");
        requireRoot(gatewayTransitionPlanRootSha256,
                "gatewayTransitionPlanRootSha256");
        requireRoot(gatewayAttachmentSetRootSha256,
                "gatewayAttachmentSetRootSha256");
        requireRoot(physicalStructurePlanRootSha256,
                "physicalStructurePlanRootSha256");
        requireRoot(physicalGeometryBindingRootSha256,
                "physicalGeometryBindingRootSha256");
        requireRoot(physicalManifestSetRootSha256,
                "physicalManifestSetRootSha256");
        requireRoot(limitsRootSha256, "limitsRootSha256");
        // Each group narrows as it goes: submitted ≥ examined ≥ applied or accepted. Applied
        // gateway mutations must also equal retains + replacements + additions + removals. For
        // example, submitted 5, examined 4 and applied 3 split as 1/1/1/0 passes, while applied 4
        // with the same split fails. Math.addExact throws ArithmeticException instead of
        // IllegalArgumentException if that sum overflows int. Because && short-circuits, the sum
        // is only reached once the earlier checks hold. finalClaims and chunksCompiled are only
        // required to be non-negative.
        boolean valid = surfaceClaimsSubmitted >= 0 &&
                surfaceClaimsIndexed >= 0 &&
                surfaceClaimsIndexed <= surfaceClaimsSubmitted &&
                gatewayMutationsSubmitted >= 0 &&
                gatewayMutationsExamined >= 0 &&
                gatewayMutationsExamined <= gatewayMutationsSubmitted &&
                gatewayMutationsApplied >= 0 &&
                gatewayMutationsApplied <= gatewayMutationsExamined &&
                gatewayRetains >= 0 && gatewayReplacements >= 0 &&
                gatewayAdditions >= 0 && gatewayRemovals >= 0 &&
                gatewayMutationsApplied == Math.addExact(Math.addExact(
                        gatewayRetains, gatewayReplacements),
                        Math.addExact(gatewayAdditions, gatewayRemovals)) &&
                physicalClaimsSubmitted >= 0 &&
                physicalClaimsExamined >= 0 &&
                physicalClaimsExamined <= physicalClaimsSubmitted &&
                physicalClaimsAccepted >= 0 &&
                physicalClaimsAccepted <= physicalClaimsExamined &&
                finalClaims >= 0 && chunksCompiled >= 0;
        // One shared message for every counter failure, so it does not say which relation broke.
        if (!valid) throw new IllegalArgumentException(
                "invalid core-road write receipt");
    }

    /**
     * Field order in the put chain is part of the root: swapping two puts, even of equal-typed
     * counters, yields a different digest. The version is passed explicitly as a long.
     */
    public String rootSha256() {
        CanonicalSha256 root = new CanonicalSha256(
                "dtc-road-network:core-road-write-receipt:v1")
                .put((long) RECEIPT_VERSION)
                .put(graphRootSha256)
                .put(engineeringRootSha256)
                .put(alignmentRootSha256)
                .put(heightProfileRootSha256)
                .put(geometryPolicyRootSha256)
                .put(surfacePlanRootSha256)
                .put(gatewayWritePlanRootSha256)
                .put(gatewayTransitionPlanRootSha256)
                .put(gatewayAttachmentSetRootSha256)
                .put(physicalStructurePlanRootSha256)
                .put(physicalGeometryBindingRootSha256)
                .put(physicalManifestSetRootSha256)
                .put(limitsRootSha256)
                .put(surfaceClaimsSubmitted).put(surfaceClaimsIndexed)
                .put(gatewayMutationsSubmitted)
                .put(gatewayMutationsExamined)
                .put(gatewayMutationsApplied)
                .put(gatewayRetains).put(gatewayReplacements)
                .put(gatewayAdditions).put(gatewayRemovals)
                .put(physicalClaimsSubmitted)
                .put(physicalClaimsExamined)
                .put(physicalClaimsAccepted)
                .put(finalClaims).put(chunksCompiled);
        // This string is what CoreRoadWriteResult compares against the plan's own receipt root.
        return root.finish();
    }

    /**
     * The thrown message names the field, so a caller can tell which of the thirteen roots was
     * malformed.
     */
    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}

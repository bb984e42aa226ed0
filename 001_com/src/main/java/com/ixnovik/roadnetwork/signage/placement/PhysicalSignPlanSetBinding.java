/*
 * Carries two SHA-256 roots and total counts for a set of plans; the constructor checks that both
 * roots pass CanonicalSha256.isSha256 and that no count is negative.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Roots and counts binding a set of physical-sign plans. */
public record PhysicalSignPlanSetBinding(
        String setRootSha256,
        String topologyReferenceSetRootSha256,
        int planCount,
        int requestCount,
        int targetCount,
        int panelCount,
        int lineCount,
        int textCodePoints,
        int structureCellCount,
        int probeCellCount,
        int chunkCount
) {
    public PhysicalSignPlanSetBinding {
        // Unlike the receipt, the counts are not checked against each other. All zeros is
        // accepted, so an empty set is valid as long as both roots are well formed.
        if (!CanonicalSha256.isSha256(setRootSha256)
                || !CanonicalSha256.isSha256(topologyReferenceSetRootSha256)
                || planCount < 0
                || requestCount < 0
                || targetCount < 0
                || panelCount < 0
                || lineCount < 0
                || textCodePoints < 0
                || structureCellCount < 0
                || probeCellCount < 0
                || chunkCount < 0) {
            throw new IllegalArgumentException("invalid physical sign plan-set binding");
        }
    }
}

/*
 * Carries a plan set's root hash together with its plan, junction, write and chunk counts.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Counts bound by a multi-plan artifact. */
public record JunctionPlanSetBinding(String setRootSha256, int planCount, int junctionCount, int writeCount, int chunkCount) {
    public JunctionPlanSetBinding {
        // Zero counts pass; only negatives or a root that CanonicalSha256.isSha256 rejects throw.
        if (!CanonicalSha256.isSha256(setRootSha256) || planCount < 0 || junctionCount < 0 || writeCount < 0 || chunkCount < 0)
            throw new IllegalArgumentException("invalid junction plan-set binding");
    }
}

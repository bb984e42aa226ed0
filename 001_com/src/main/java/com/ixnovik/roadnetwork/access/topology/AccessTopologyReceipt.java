/*
 * Records how much work one access-topology verification did and turns those counts into a digest.
 * The compact constructor rejects negative counts and verified counts above submitted ones.
 * rootSha256 feeds every component, with a fixed tag, into CanonicalSha256 and returns what finish
 * gives.
 */
package com.ixnovik.roadnetwork.access.topology;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Work consumed by one access-topology verification. */
public record AccessTopologyReceipt(
        int submittedPlans,
        int verifiedPlans,
        int submittedReferences,
        int verifiedReferences,
        int attachmentsChecked,
        int cellsChecked,
        int chunkMembershipsChecked,
        int chunksBound,
        int graphNodesIndexed,
        int graphEdgesIndexed,
        int engineeredRoutesIndexed,
        int alignmentStationsAvailable,
        long workUnits) {

    public AccessTopologyReceipt {
        // For example, verifiedPlans 3 with submittedPlans 2 throws; other counts are only checked
        // for being non-negative, so they are not compared with each other.
        if (submittedPlans < 0 || verifiedPlans < 0 || verifiedPlans > submittedPlans
                || submittedReferences < 0 || verifiedReferences < 0
                || verifiedReferences > submittedReferences || attachmentsChecked < 0
                || cellsChecked < 0 || chunkMembershipsChecked < 0 || chunksBound < 0
                || graphNodesIndexed < 0 || graphEdgesIndexed < 0
                || engineeredRoutesIndexed < 0 || alignmentStationsAvailable < 0
                || workUnits < 0L) {
            throw new IllegalArgumentException("invalid access topology receipt");
        }
    }

    public String rootSha256() {
        // The put calls follow the component order, so a new component needs its own put here to
        // be reflected in the digest.
        return new CanonicalSha256("dtc-road-network:access-topology-receipt:v1")
                .put(submittedPlans).put(verifiedPlans).put(submittedReferences)
                .put(verifiedReferences).put(attachmentsChecked).put(cellsChecked)
                .put(chunkMembershipsChecked).put(chunksBound).put(graphNodesIndexed)
                .put(graphEdgesIndexed).put(engineeredRoutesIndexed)
                .put(alignmentStationsAvailable).put(workUnits).finish();
    }
}

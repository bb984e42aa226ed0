/*
 * Holds the counts from one junction topology verification as an immutable record. The compact
 * constructor rejects any negative count, and any verified count above its submitted count.
 * rootSha256 folds all seventeen fields, in declaration order, into one digest under a fixed
 * label.
 */
package com.ixnovik.roadnetwork.junction.topology;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Exact work receipt for a deterministic junction topology verification. */
public record JunctionTopologyReceipt(
        int submittedPlans, int verifiedPlans,
        int submittedJunctions, int verifiedJunctions,
        int legsChecked, int writesChecked,
        int chunkSlicesChecked, int chunkPlacementsChecked,
        int graphNodesAvailable, int graphEdgesIndexed,
        int engineeredRoutesIndexed, int routeSegmentsIndexed,
        int alignmentRoutesAvailable, int alignmentStationsAvailable,
        int centerStationsChecked, int boundaryStationsChecked,
        long workUnits
) {
    /**
     * Runs before the fields are assigned, so a receipt that breaks these rules is never built.
     */
    public JunctionTopologyReceipt {
        // All zeros passes, but verifiedPlans 3 with submittedPlans 2 fails; no other pair of
        // counts is checked against each other.
        if (submittedPlans < 0 || verifiedPlans < 0 || verifiedPlans > submittedPlans
                || submittedJunctions < 0 || verifiedJunctions < 0
                || verifiedJunctions > submittedJunctions || legsChecked < 0 || writesChecked < 0
                || chunkSlicesChecked < 0 || chunkPlacementsChecked < 0 || graphNodesAvailable < 0
                || graphEdgesIndexed < 0 || engineeredRoutesIndexed < 0 || routeSegmentsIndexed < 0
                || alignmentRoutesAvailable < 0 || alignmentStationsAvailable < 0
                || centerStationsChecked < 0 || boundaryStationsChecked < 0 || workUnits < 0L)
            throw new IllegalArgumentException("invalid junction topology receipt");
    }

    public String rootSha256() {
        // Feeds every field in declaration order, so a new field is only reflected in the digest
        // if a put for it is added here.
        return new CanonicalSha256("dtc-road-network:junction-topology-receipt:v1")
                .put(submittedPlans).put(verifiedPlans).put(submittedJunctions).put(verifiedJunctions)
                .put(legsChecked).put(writesChecked).put(chunkSlicesChecked)
                .put(chunkPlacementsChecked).put(graphNodesAvailable).put(graphEdgesIndexed)
                .put(engineeredRoutesIndexed).put(routeSegmentsIndexed)
                .put(alignmentRoutesAvailable).put(alignmentStationsAvailable)
                .put(centerStationsChecked).put(boundaryStationsChecked).put(workUnits).finish();
    }
}

/*
 * Holds the counts of work done while checking a viewpoint topology, rejects impossible counts
 * when constructed, and reduces them to one digest string through CanonicalSha256 under a fixed
 * label.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Counts of the work done while checking a viewpoint topology. */
public record ViewpointTopologyReceipt(
        int viewpointPlans,
        int candidates,
        int submittedSelections,
        int verifiedSelections,
        int references,
        int accessPlansIndexed,
        int accessCellsIndexed,
        int platformCellsChecked,
        int graphNodesIndexed,
        int graphEdgesIndexed,
        int routesIndexed,
        int routeSegmentsIndexed,
        int chunksBound,
        long geometryChecks
) {
    /**
     * Every count must be at least zero, and verified selections may not exceed submitted ones;
     * for example, 3 submitted with 4 verified throws here, while 3 with 3 passes.
     */
    public ViewpointTopologyReceipt {
        if (viewpointPlans < 0 || candidates < 0 || submittedSelections < 0
                || verifiedSelections < 0 || verifiedSelections > submittedSelections
                || references < 0 || accessPlansIndexed < 0 || accessCellsIndexed < 0
                || platformCellsChecked < 0 || graphNodesIndexed < 0 || graphEdgesIndexed < 0
                || routesIndexed < 0 || routeSegmentsIndexed < 0 || chunksBound < 0
                || geometryChecks < 0L) {
            throw new IllegalArgumentException("invalid viewpoint topology receipt");
        }
    }

    public String rootSha256() {
        // The fields go in after the label in declaration order, so reordering these puts or
        // changing the label changes the digest for identical counts.
        return new CanonicalSha256("dtc-road-network:viewpoint-topology-receipt:v1")
                .put(viewpointPlans).put(candidates).put(submittedSelections)
                .put(verifiedSelections).put(references).put(accessPlansIndexed)
                .put(accessCellsIndexed).put(platformCellsChecked).put(graphNodesIndexed)
                .put(graphEdgesIndexed).put(routesIndexed).put(routeSegmentsIndexed)
                .put(chunksBound).put(geometryChecks).finish();
    }
}

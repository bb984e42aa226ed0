/*
 * Holds counters from a route height-profile run, rejects any set where a later stage count
 * exceeds the count that feeds it, and derives a SHA-256 digest from them.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record RouteSurfaceHeightProfileReceipt(
        int routesSubmitted,
        int routesExamined,
        int routesCompiled,
        int segmentsSubmitted,
        int segmentsExamined,
        int stationProposalsExamined,
        int stationsCompiled,
        int segmentTransitionsChecked,
        int chunksIndexed) {
    /**
     * The counts must nest. Routes go from submitted to examined to compiled. Stations compiled
     * may not exceed proposals examined, and transitions checked may not exceed segments examined.
     * For example, routesSubmitted 3 with routesExamined 4 throws. Only non-negativity is checked
     * for chunksIndexed and stationProposalsExamined.
     */
    public RouteSurfaceHeightProfileReceipt {
        if (routesSubmitted < 0
                || routesExamined < 0
                || routesExamined > routesSubmitted
                || routesCompiled < 0
                || routesCompiled > routesExamined
                || segmentsSubmitted < 0
                || segmentsExamined < 0
                || segmentsExamined > segmentsSubmitted
                || stationProposalsExamined < 0
                || stationsCompiled < 0
                || stationsCompiled > stationProposalsExamined
                || segmentTransitionsChecked < 0
                || segmentTransitionsChecked > segmentsExamined
                || chunksIndexed < 0) {
            throw new IllegalArgumentException("invalid route height-profile receipt");
        }
    }

    /**
     * The digest covers all nine counters in declaration order after a fixed domain label, so
     * reordering the puts or changing the label changes every digest.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:route-surface-height-profile-receipt:v1")
                .put(routesSubmitted)
                .put(routesExamined)
                .put(routesCompiled)
                .put(segmentsSubmitted)
                .put(segmentsExamined)
                .put(stationProposalsExamined)
                .put(stationsCompiled)
                .put(segmentTransitionsChecked)
                .put(chunksIndexed)
                .finish();
    }
}

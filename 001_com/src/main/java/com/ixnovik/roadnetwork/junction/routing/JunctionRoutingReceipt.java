/*
 * Holds the counts gathered while building junction routing. Construction rejects any negative
 * count, or more verified than submitted junctions. All fifteen counts are reduced to one digest
 * string through CanonicalSha256.
 */
package com.ixnovik.roadnetwork.junction.routing;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Counters recorded while building junction routing. */
public record JunctionRoutingReceipt(int submittedPlans, int submittedJunctions, int verifiedJunctions,
                                     int legsChecked, int graphNodesIndexed, int routesIndexed,
                                     int alignmentStationsAvailable, int centersBound,
                                     int atGradeJunctionNodes, int gradeSeparatedJunctionNodes,
                                     int routingNodesBuilt, int cutPointsBound, int arcsBuilt,
                                     long arcStationSteps, long workUnits) {
    /**
     * Compact constructor: every field must be zero or more, and verifiedJunctions may not exceed
     * submittedJunctions; for example, 3 verified of 2 submitted throws IllegalArgumentException.
     */
    public JunctionRoutingReceipt {
        if (submittedPlans < 0 || submittedJunctions < 0 || verifiedJunctions < 0
                || verifiedJunctions > submittedJunctions || legsChecked < 0 || graphNodesIndexed < 0
                || routesIndexed < 0 || alignmentStationsAvailable < 0 || centersBound < 0
                || atGradeJunctionNodes < 0 || gradeSeparatedJunctionNodes < 0 || routingNodesBuilt < 0
                || cutPointsBound < 0 || arcsBuilt < 0 || arcStationSteps < 0 || workUnits < 0)
            throw new IllegalArgumentException("invalid junction routing receipt");
    }

    /**
     * Feeds every field, in declaration order, into a digest tagged with a fixed domain string;
     * reordering the put calls or changing the tag changes each resulting root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:junction-routing-receipt:v1")
                .put(submittedPlans).put(submittedJunctions).put(verifiedJunctions).put(legsChecked)
                .put(graphNodesIndexed).put(routesIndexed).put(alignmentStationsAvailable)
                .put(centersBound).put(atGradeJunctionNodes).put(gradeSeparatedJunctionNodes)
                .put(routingNodesBuilt).put(cutPointsBound).put(arcsBuilt).put(arcStationSteps)
                .put(workUnits).finish();
    }
}

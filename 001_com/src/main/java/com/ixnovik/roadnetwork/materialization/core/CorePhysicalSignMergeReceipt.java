/*
 * Records the evidence roots and counts behind one physical-sign merge. Construction checks that
 * every root passes CanonicalSha256.isSha256 and that the counts narrow consistently from
 * submitted to compiled. rootSha256 hashes the version, all eleven roots, the route revision and
 * every counter in declaration order, so it changes whenever any recorded value does.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Evidence roots and exact work accounting for one reservation compilation. */
public record CorePhysicalSignMergeReceipt(
        String physicalSignPlanSetRootSha256,
        String physicalSignArtifactSha256,
        String topologyReferenceSetRootSha256,
        String authorizationBindingRootSha256,
        String topologySignPlanRootSha256,
        String projectionRootSha256,
        String localizedLayoutPlanRootSha256,
        String replayRootSha256,
        String routingTopologyRootSha256,
        String verifiedPhysicalSignsRootSha256,
        String limitsRootSha256,
        long routeRevision,
        int plansSubmitted,
        int plansExamined,
        int authorizationsSubmitted,
        int authorizationsExamined,
        int targetsSubmitted,
        int structureClaimsSubmitted,
        int structureClaimsExamined,
        int structureClaimsAccepted,
        int probeCellsSubmitted,
        int reservationOccurrencesExamined,
        int reservationOccurrencesRetained,
        int sightPanelExemptions,
        int reservationsCompiled,
        int reservationChunksCompiled,
        long workUnits) {

    /**
     * Hashed first in rootSha256.
     */
    public static final int RECEIPT_VERSION = 1;

    public CorePhysicalSignMergeReceipt {
        requireRoot(physicalSignPlanSetRootSha256, "physicalSignPlanSetRootSha256");
        requireRoot(physicalSignArtifactSha256, "physicalSignArtifactSha256");
        requireRoot(topologyReferenceSetRootSha256, "topologyReferenceSetRootSha256");
        requireRoot(authorizationBindingRootSha256, "authorizationBindingRootSha256");
        requireRoot(topologySignPlanRootSha256, "topologySignPlanRootSha256");
        requireRoot(projectionRootSha256, "projectionRootSha256");
        requireRoot(localizedLayoutPlanRootSha256, "localizedLayoutPlanRootSha256");
        requireRoot(replayRootSha256, "replayRootSha256");
        requireRoot(routingTopologyRootSha256, "routingTopologyRootSha256");
        requireRoot(verifiedPhysicalSignsRootSha256, "verifiedPhysicalSignsRootSha256");
        requireRoot(limitsRootSha256, "limitsRootSha256");
        // Work units are the sum of the four examined counts, added in long to avoid int overflow.
        // Example: 3 plans, 2 authorizations, 10 structure claims and 40 occurrences examined
        // require workUnits of exactly 55.
        long expectedWorkUnits = (long) plansExamined
                + authorizationsExamined
                + structureClaimsExamined
                + reservationOccurrencesExamined;
        // Each stage can only shrink. Examined must not exceed submitted, and accepted claims must
        // not exceed examined. Retained occurrences and sight-panel exemptions must not exceed
        // occurrences examined. Compiled reservations must not exceed retained occurrences, and
        // chunks must not exceed compiled reservations. targetsSubmitted and probeCellsSubmitted
        // only need to be non-negative, the route revision starts at 1, and nothing here compares
        // counts to the limits record.
        if (routeRevision < 1L
                || plansSubmitted < 0
                || plansExamined < 0
                || plansExamined > plansSubmitted
                || authorizationsSubmitted < 0
                || authorizationsExamined < 0
                || authorizationsExamined > authorizationsSubmitted
                || targetsSubmitted < 0
                || structureClaimsSubmitted < 0
                || structureClaimsExamined < 0
                || structureClaimsExamined > structureClaimsSubmitted
                || structureClaimsAccepted < 0
                || structureClaimsAccepted > structureClaimsExamined
                || probeCellsSubmitted < 0
                || reservationOccurrencesExamined < 0
                || reservationOccurrencesRetained < 0
                || reservationOccurrencesRetained > reservationOccurrencesExamined
                || sightPanelExemptions < 0
                || sightPanelExemptions > reservationOccurrencesExamined
                || reservationsCompiled < 0
                || reservationsCompiled > reservationOccurrencesRetained
                || reservationChunksCompiled < 0
                || reservationChunksCompiled > reservationsCompiled
                || workUnits != expectedWorkUnits) {
            throw new IllegalArgumentException(
                    "invalid core physical-sign merge receipt");
        }
    }

    /**
     * Every field is fed in declaration order after the version, so any change to a root, the
     * revision or a counter yields a different root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:core-physical-sign-merge-receipt:v1")
                .put((long) RECEIPT_VERSION)
                .put(physicalSignPlanSetRootSha256)
                .put(physicalSignArtifactSha256)
                .put(topologyReferenceSetRootSha256)
                .put(authorizationBindingRootSha256)
                .put(topologySignPlanRootSha256)
                .put(projectionRootSha256)
                .put(localizedLayoutPlanRootSha256)
                .put(replayRootSha256)
                .put(routingTopologyRootSha256)
                .put(verifiedPhysicalSignsRootSha256)
                .put(limitsRootSha256)
                .put(routeRevision)
                .put(plansSubmitted)
                .put(plansExamined)
                .put(authorizationsSubmitted)
                .put(authorizationsExamined)
                .put(targetsSubmitted)
                .put(structureClaimsSubmitted)
                .put(structureClaimsExamined)
                .put(structureClaimsAccepted)
                .put(probeCellsSubmitted)
                .put(reservationOccurrencesExamined)
                .put(reservationOccurrencesRetained)
                .put(sightPanelExemptions)
                .put(reservationsCompiled)
                .put(reservationChunksCompiled)
                .put(workUnits)
                .finish();
    }

    /**
     * Rejects any value that CanonicalSha256.isSha256 does not accept and names the field in the
     * message.
     */
    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}

/*
 * Holds an immutable set of counters for one gateway-backbone run and rejects any negative value
 * when built.
 */
package com.ixnovik.roadnetwork.gateway.backbone;

/** Non-sensitive work, capacity and ownership counters. */
public record GatewayBackboneReceipt(int publicationsSubmitted, int publicationsExamined,
        int gatewayEndpointsExamined, int otherNodesExamined, int ownershipVolumeChecks,
        int stubNodesIssued, int leafEdgesIssued, int finalNodesChecked,
        int finalEdgesChecked, long workUnits) {
    /**
     * Runs before the fields are assigned, so a receipt with a negative count cannot exist; zero
     * is accepted for every counter.
     */
    public GatewayBackboneReceipt {
        if (publicationsSubmitted < 0 || publicationsExamined < 0 || gatewayEndpointsExamined < 0
                || otherNodesExamined < 0 || ownershipVolumeChecks < 0 || stubNodesIssued < 0
                || leafEdgesIssued < 0 || finalNodesChecked < 0 || finalEdgesChecked < 0
                || workUnits < 0L) {
            // One message covers all ten counters, so it does not say which was negative.
            throw new IllegalArgumentException("gateway-backbone counters cannot be negative");
        }
    }
}

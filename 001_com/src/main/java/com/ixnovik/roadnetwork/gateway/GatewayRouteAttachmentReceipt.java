/*
 * Immutable tally of one gateway route attachment pass, with a digest computed over its counts.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record GatewayRouteAttachmentReceipt(int gatewaysSubmitted,
                                            int gatewaysExamined,
                                            int crossSectionCellsExamined,
                                            int graphEdgesExamined,
                                            int attachmentsIssued) {
    public GatewayRouteAttachmentReceipt {
        // Each count narrows stage by stage: examined may not exceed submitted, and issued may not
        // exceed examined; cell and edge counts only need to be non-negative.
        if (gatewaysSubmitted < 0 || gatewaysExamined < 0
                || gatewaysExamined > gatewaysSubmitted
                || crossSectionCellsExamined < 0 || graphEdgesExamined < 0
                || attachmentsIssued < 0 || attachmentsIssued > gatewaysExamined) {
            throw new IllegalArgumentException("invalid gateway attachment receipt");
        }
    }

    /**
     * Feeds the five counts after the domain label in component order, so reordering the puts or
     * changing the label changes every digest.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:gateway-route-attachment-receipt:v1")
                .put(gatewaysSubmitted).put(gatewaysExamined)
                .put(crossSectionCellsExamined).put(graphEdgesExamined)
                .put(attachmentsIssued).finish();
    }
}
